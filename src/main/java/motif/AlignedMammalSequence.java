/*
 * Reads a multi-species alignment file into one object per block, with one numeric-coded sequence
 * string per species, and offers lookups over those strings. readAlignedSequence walks the lines.
 * A line starting with ">" opens a block. For each following line, the second whitespace-separated
 * token is matched against species codes to pick the field, which receives the first token after
 * GeneUtil.convertDNAseqToNumStr. main reads the file named by the first argument, reports the
 * block count on stderr and prints each human string. A null field means that species had no row
 * in the block, and getAlignedSpec and printAlignedSeq rely on this.
 */
package motif;

import java.io.IOException;
import java.util.ArrayList;

/**
* Class for holding one genome from many species. The length of each sequence should be the same. 
* The genes(or clusters) are aligned together, each sequence corresponds to a specific species.
*/
public class AlignedMammalSequence {
  public String header;
  /**
   * Each species field holds a sequence in the numeric form made by
   * GeneUtil.convertDNAseqToNumStr, or null when the block had no row for that species.
   */
  public String human;
  public String chimpanzee;
  public String rhesus;
  public String bushbaby;		// Galago otolemur
  public String treeshrew;	// Tupaia belangeri
  public String mouse;
  public String rat;
  public String guineapig;	// Cavia porcellus
  public String rabbit;
  public String shrew;			// Sorex araneus
  public String hedgehog;
  public String dog;
  public String cat;
  public String horse;
  public String cow;
  public String armadillo;
	public String elephant;		// Loxodonta africana
  public String tenrec;			// Echinops telfairi - small hedgehog-like mammal
  public String monodelphis;	// Monodelphis domestica - opossum
  
  public static void main(String[] args) throws IOException {
    // args[0] must be given; an empty argument list throws before any file is read.
    AlignedMammalSequence[] seqArray = readAlignedSequence(args[0]);
    System.err.println("Alignment read\t" + seqArray.length);
    for(int i = 0; i < seqArray.length; i++) {
      System.out.println(seqArray[i].human);
    }
  }

  /**
   * Both indices are positions in the dog string and both are inclusive, hence the +1: indices 3
   * and 5 return the three characters at 3, 4 and 5. Throws if dog is null or the range runs past
   * its length.
   */
  public String getAlignedSubstrDog(int startIndexInDog, int lastIndexInDog) {
    String target = dog.substring(startIndexInDog, lastIndexInDog+1);
    return target;
  }
  
  /**
   * Lists the names of the species whose field is non-null, in fixed field order. The initial
   * capacity of 10 only sizes the list, which grows as needed, so all 19 names can appear. A block
   * with no rows gives an empty array.
   */
  public String[] getAlignedSpec() {
    ArrayList<String> alignedSp = new ArrayList<String>(10);
    if(human != null) alignedSp.add("human");
    if(chimpanzee != null) alignedSp.add("chimpanzee");
    if(rhesus != null) alignedSp.add("rhesus");
    if(bushbaby != null) alignedSp.add("bushbaby");
    if(treeshrew != null) alignedSp.add("treeshrew");
    if(mouse != null) alignedSp.add("mouse");
    if(rat != null) alignedSp.add("rat");
    if(guineapig != null) alignedSp.add("guineapig");
    if(rabbit != null) alignedSp.add("rabbit");
    if(shrew != null) alignedSp.add("shrew");
    if(hedgehog != null) alignedSp.add("hedgehog");
    if(dog != null) alignedSp.add("dog");
    if(cat != null) alignedSp.add("cat");
    if(horse != null) alignedSp.add("horse");
    if(cow != null) alignedSp.add("cow");
    if(armadillo != null) alignedSp.add("armadillo");
    if(elephant != null) alignedSp.add("elephant");
    if(tenrec != null) alignedSp.add("tenrec");
    if(monodelphis != null) alignedSp.add("monodelphis");
    String[] alignedSpArray = alignedSp.toArray(new String[alignedSp.size()]);
    return alignedSpArray;
  }
  
  /**
   * Prints one line per non-null species: the sequence converted back by
   * GeneUtil.convertNumCharArrayToDNAseq, a tab, then the species name, in field order.
   */
  public void printAlignedSeq() {
    if(human != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(human) + "\thuman");
    if(chimpanzee != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(chimpanzee)+"\tchimpanzee");
    if(rhesus != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(rhesus)+"\trhesus");
    if(bushbaby != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(bushbaby)+"\tbushbaby");
    if(treeshrew != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(treeshrew)+"\ttreeshrew");
    if(mouse != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(mouse)+"\tmouse");
    if(rat != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(rat)+"\trat");
    if(guineapig != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(guineapig)+"\tguineapig");
    if(rabbit != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(rabbit)+"\trabbit");
    if(shrew != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(shrew)+"\tshrew");
    if(hedgehog != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(hedgehog)+"\thedgehog");
    if(dog != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(dog)+"\tdog");
    if(cat != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(cat)+"\tcat");
    if(horse != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(horse)+"\thorse");
    if(cow != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(cow)+"\tcow");
    if(armadillo != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(armadillo)+"\tarmadillo");
    if(elephant != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(elephant)+"\telephant");
    if(tenrec != null) System.out.println(GeneUtil.convertNumCharArrayToDNAseq(tenrec)+"\ttenrec");
  }
  
  /**
   * Every ">" line starts a new object, even one with no rows after it, so the result has one
   * entry per header. A row whose second token matches none of the codes is dropped. A later row
   * for the same species replaces an earlier one.
   */
  public static AlignedMammalSequence[] readAlignedSequence(String filename) throws IOException {
    String[] fileArray = GeneUtil.readFileToStringArray(filename);
    ArrayList<AlignedMammalSequence> seqList = new ArrayList<AlignedMammalSequence>();
    for(int lineIndex = 0; lineIndex < fileArray.length; lineIndex++) {
      String line = fileArray[lineIndex];
      if(line.startsWith(">")){
        AlignedMammalSequence seq = new AlignedMammalSequence();
        // The pre-increment skips the header's own line. The loop advances only at its bottom, so
        // both break points leave lineIndex on the line that ended the block.
        for(lineIndex++; lineIndex < fileArray.length; ) {
          if(fileArray[lineIndex].startsWith(">")) break;
          String[] parts = fileArray[lineIndex].split("\\s+");
          // A line with fewer than two tokens, such as a blank line, ends the block; the outer
          // loop's increment then steps past it.
          if(parts.length < 2) break;
          String seqStr = GeneUtil.convertDNAseqToNumStr(parts[0]);
          // The tests run in order and the first match wins, so a token containing "hg" is taken
          // as human before any other code is tried.
          if(parts[1].matches(".*hg.*"))	seq.human = seqStr;
          else if(parts[1].matches(".*panTro2.*")) seq.chimpanzee = seqStr;
          else if(parts[1].matches(".*rheMac2.*")) seq.rhesus = seqStr;
          else if(parts[1].matches(".*otoGar1.*")) seq.bushbaby = seqStr;
          else if(parts[1].matches(".*tupBel1.*")) seq.treeshrew = seqStr;
          else if(parts[1].matches(".*mm8.*")) seq.mouse = seqStr;
          else if(parts[1].matches(".*rn4.*")) seq.rat = seqStr;
          else if(parts[1].matches(".*cavPor2.*")) seq.guineapig = seqStr;
          else if(parts[1].matches(".*oryCun1.*")) seq.rabbit = seqStr;
          else if(parts[1].matches(".*sorAra1.*")) seq.shrew = seqStr;
          else if(parts[1].matches(".*eriEur1.*")) seq.hedgehog = seqStr;
          else if(parts[1].matches(".*canFam2.*")) seq.dog = seqStr;
          else if(parts[1].matches(".*felCat3.*")) seq.cat = seqStr;
          else if(parts[1].matches(".*equCab1.*")) seq.horse = seqStr;
          else if(parts[1].matches(".*bosTau3.*")) seq.cow = seqStr;
          else if(parts[1].matches(".*dasNov1.*")) seq.armadillo = seqStr;
          else if(parts[1].matches(".*loxAfr1.*")) seq.elephant = seqStr;
          else if(parts[1].matches(".*echTel1.*")) seq.tenrec = seqStr;
          else if(parts[1].matches(".*monDom.*")) seq.monodelphis = seqStr;
          lineIndex++;  // increment
        }
        seqList.add(seq);
        // Without this step back, the outer loop's increment would skip the next header and lose
        // that block. After a break on a short line, no step back is needed.
        if(lineIndex < fileArray.length && fileArray[lineIndex].startsWith(">")) lineIndex--;	// step back so the outer loop reaches the next header
      }
    }
    return seqList.toArray(new AlignedMammalSequence[seqList.size()]);
  }
}
