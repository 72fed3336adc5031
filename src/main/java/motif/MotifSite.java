package motif;

public class MotifSite{
	public int geneIndex;
	public int[] position;
	public boolean dir;
	public char[][] seq;
	
	//For alignment data
	public int gappedPosition;
	public boolean isConserved;
	
	public MotifSite(int geneIndex, int gappedPosition, boolean dir){
		this.geneIndex = geneIndex;
		this.gappedPosition = gappedPosition;
		this.dir = dir;
		this.isConserved = true;
	}

	public MotifSite(int geneIndex, int gappedPosition, boolean dir, boolean isConserved){
		this.geneIndex = geneIndex;
		this.gappedPosition = gappedPosition;
		this.dir = dir;
		this.isConserved = isConserved;
	}
	
	public MotifSite(int geneIndex, int[] position, boolean dir){
		this.geneIndex = geneIndex;
		this.dir = dir;
		this.position = new int[position.length];
		for (int i=0;i<this.position.length;i++)
			this.position[i] = position[i];
		this.isConserved = true;
	}

	public boolean[] isConservedBetween(int t1, int t2){
		boolean[] isConserved = new boolean[seq[t1].length];
		for (int i=0;i<isConserved.length;i++){
			if (seq[t1][i] == seq[t2][i])
				isConserved[i] = true;
		}
		return isConserved;
	}

	public void changeSite(int gracePrefix, boolean sameDir, int oldLength, int newLength){
		dir = (dir ^ sameDir)?false:true;
		if (dir){
			for (int i=0;i<position.length;i++){
				position[i] = position[i] + gracePrefix;
			}
		}
		else{
			for (int i=0;i<position.length;i++){
				position[i] = position[i] + (oldLength - newLength - gracePrefix);
			}
		}
	}

	public void setUngappedPosition(String[][] gappedSequence){
		//use site index (gapped) to compute the ungapped coordinate
		position = new int[gappedSequence.length];
		for (int i=0;i<position.length;i++){
			String seq = gappedSequence[i][geneIndex];	//gapped seq
			position[i] = -1;	//Map Index -1 to coordinate 0

			for (int j=0;j<=gappedPosition;j++){
				if (seq.charAt(j)<=4 && seq.charAt(j)>=0){
					position[i]++;
				}
			}
		}
	}

	//Operate without boundry problems 
	public static String substrWoBound(String fullseq, int start, int length){
		StringBuffer strBuff = new StringBuffer(length);
		if (start<0){
			for (int i=0;(i < -start)&&(i<length);i++){
				strBuff.append('\u0004');
			}
			if(start+length>0){
				if (start+length>fullseq.length()){
					strBuff.append(fullseq.substring(0));
					int temp = start+length;
					while (temp-- > fullseq.length())
						strBuff.append('\u0004');
				}
				else	
					strBuff.append(fullseq.substring(0,start+length));
			}
		}
		else{
			if (start+length>fullseq.length()){
				strBuff.append(fullseq.substring(Math.min(start, fullseq.length())));
				while (strBuff.length() < length)
					strBuff.append('\u0004');
			}
			else
				strBuff.append(fullseq.substring(start,start+length));
		}
		return strBuff.toString();
	}

	public void extractSiteSeq(String[][] seq, int length){
		this.seq = new char[seq.length][];
		for (int i=0;i<this.seq.length;i++){
			this.seq[i] = substrWoBound(seq[i][geneIndex],position[i],length).toCharArray();
			if (!dir){
				this.seq[i] = GeneUtil.getReverseComplementOfNumDNAseq(this.seq[i]);
			}
		}
	}

	public int[] getStartPosition(){
		return position;
	}

	public int getStartPosition(int i){
		return position[i];
	}

	
	public char[] getSiteSeq(int i){
		return seq[i];
	}

	public char[][] getSiteSeq(){
		return seq;
	}

	public void printSiteSeq(){
		for (int i=0;i<seq.length;i++){
			System.out.println(GeneUtil.convertNumCharArrayToDNAseq(seq[i]));
		}
	}

	public void print(){
		for (int i=0;i<seq.length;i++){
			System.out.println(GeneUtil.convertNumCharArrayToDNAseq(seq[i])+"\t"+geneIndex+"\t"+position[i]+"\t"+dir+"\t");
		}
	}

	public void printLocation(){
		
		if (dir)
			System.out.print(geneIndex+",1");
		else
			System.out.print(geneIndex+",0");

		for (int i=0;i<position.length;i++){
			System.out.print(","+position[i]);
		}
		System.out.print(" ");
	}

	public void printLocationInAlignment(){
		int t1,t2;
		if (dir)
			t1=1;
		else
			t1=0;

		if (isConserved)
			t2=1;
		else
			t2=0;

		System.out.print(geneIndex+","+t1+","+gappedPosition+","+t2);
		System.out.print(" ");
	}
}
