package motif;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class WeightMatrixCheckMatchedSite
{
    private String[] seqList;
    private PrintWriter OUT;
    public static void main (String[] args) throws IOException {
	if (args.length<4) {
	    System.err.println("Usage: java WeightMatrixCheckMatchedSite seq.fa foo.wm foo.pos outFile");
	    System.exit(1);
	}
	String seqFile=args[0];
	String matrixFile=args[1];
	String posFile=args[2];
	String outFile=args[3];
	 WeightMatrixCheckMatchedSite wmcms=new WeightMatrixCheckMatchedSite();
	 wmcms.readFastaSeq(seqFile);
	 System.err.println(wmcms.seqList.length);
	 wmcms.initPrintWriter(outFile);
        System.exit(0);
    }

    public void initPrintWriter(String fileName) throws IOException {
	OUT=new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
    }

    /**
     * Each record's sequence is its lines joined with no separator. Lines before the first ">" are
     * ignored, and a missing file ends the program with status 1.
     */
    public void readFastaSeq(String fileName) throws IOException {
	File file=new File(fileName);
	if (!file.exists()){
	    System.err.println("Could not open "+fileName);
	    System.exit(1);
	}

	FileReader fileReader=new FileReader(file);
	BufferedReader buffReader=new BufferedReader(fileReader);
	Vector seqV=new Vector();
	String l,ll;
	//collect the sequence lines between lines that start with >
	l=buffReader.readLine();
	while (l!=null) {
	    if (l.startsWith(">")) {
		StringBuffer tmp=new StringBuffer();
		while ((ll=buffReader.readLine())!=null) {
		    if (ll.startsWith(">")) break; //start another one
		    tmp.append(ll);
		}
		seqV.addElement(tmp.toString());
		// ll already holds the next header, or null at end of file, so the outer loop resumes from
		// it without reading again.
		l=ll;
	    } else l=buffReader.readLine();
	}

	buffReader.close();
	seqList=(String[])seqV.toArray(new String[seqV.size()]);
    }

}
