/*
 * Holds a gene-by-species alignment as numeric-coded strings indexed [species][gene], in gapped
 * and gap-free forms, and cuts matching windows out of it. readFastaSeq loads a file in which each
 * ">" header is followed by one line per species. readAlignedSeq stores the result as the gapped
 * array and readUngappedAlignedSeq as the gap-free one; both also set numOfSpecies and numOfGenes.
 * Species 0 acts as the reference: getAlignedSubsequence counts bases on it, then fits each other
 * species' window to it by ungapped scoring in getBestAlignedSubSeq. Throughout, character codes
 * above 4 are treated as non-bases.
 */
package motif;

import java.io.IOException;
import java.util.ArrayList;

public class AlignedSeq {
  public String[][] alignedSeq;	// This contains gaps
  public String[][] alignedSeqWoGap; // This doesn't have any gaps
  /**
   * Static, so it holds the headers from the most recent readFastaSeq call and is shared by all
   * instances.
   */
  public static String[] titleList;
  public int numOfSpecies;
  public int numOfGenes;
  /**
   * Indexed by one character code from the query and one from the target, each 0 to 4; any code
   * above 4 in a scored string falls outside it.
   */
  public static int[][] scoringMatrix = {{91, -114, -31, -123, -100}, {-114, 100, -125, -31, -100},
      {-31, -125, 100, -114, -100}, {-123, -31, -114, 91, -100}, {-100, -100, -100, -100, 50}};


  public AlignedSeq() {
  }

  public AlignedSeq(int numOfSpecies) {
    this.numOfSpecies = numOfSpecies;
  }
 
  
  /**
   * Demo: with geneStartIndex 4 and intergenicSpaceLen 10, the window start 4-10=-6 is clamped to
   * 0, so the second row's window begins at its first character.
   */
  public static void main(String[] args) {
    String seqStr1 = "-A-TTC-C-GGGTTT-TTTT";
    String seqStr2 = "CCGGAT-T-CCGG--AAG-G";
    String numStr1 = GeneUtil.convertDNAseqToNumStr(seqStr1);
    String numStr2 = GeneUtil.convertDNAseqToNumStr(seqStr2);
    AlignedSeq alignedSeq = new AlignedSeq();
    alignedSeq.alignedSeq = new String[2][1];
    alignedSeq.alignedSeq[0][0] = numStr1;
    alignedSeq.alignedSeq[1][0] = numStr2;
    String[] subSeqArray = alignedSeq.getAlignedSubsequence(0, 4, 8, 10);
    for(int i = 0; i < subSeqArray.length; i++) {
      System.out.println(GeneUtil.convertNumCharArrayToDNAseq(subSeqArray[i]));
    }
  }

  /**
   * Scores each placement of query along target with no gaps, summing scoringMatrix over the
   * paired codes, and returns the target slice at the best placement. Ties keep the earliest
   * placement, because only a strictly higher score replaces it. For query length 3 and target
   * length 5, the placements start at 0, 1 and 2. A target shorter than the query comes back
   * unchanged.
   */
  public static String getBestAlignedSubSeq(final String query, final String target) {
    if(target.length() < query.length()) return target;
    final int ql = query.length();
    final int maxIndex = target.length() - ql + 1;
    int maxIndexHere = -1;
    int maxScore = Integer.MIN_VALUE;
    // Slide the window down target sequence
    for(int i = 0; i < maxIndex; i++) {
      int totalScore = 0;
      for(int j = 0; j < ql; j++) {
        totalScore += scoringMatrix[query.charAt(j)][target.charAt(i+j)]; 
      }
      if(totalScore > maxScore) {
        maxScore = totalScore;
        maxIndexHere = i;
      }
    }
    String targetAligned = target.substring(maxIndexHere, maxIndexHere+ql);
    return targetAligned;
  }
  
  /**
   * Walks the gapped string for this species and gene from geneStartIndex, keeping only codes 0 to
   * 4. It stops once numBasesRequired have been kept or the string ends, so the result can be
   * shorter than requested.
   */
  public String getUngappedSubSeqFromGappedSeq(final int species, final int geneIndex, final int geneStartIndex, int numBasesRequired) {
    String seq = alignedSeq[species][geneIndex];
    StringBuffer outputSeq = new StringBuffer();
    int numBasesRead = 0;
    for(int i = geneStartIndex; i < seq.length(); i++) {
      char thisChar = seq.charAt(i);
      if(thisChar > 4 || thisChar < 0) continue; 
      outputSeq.append(thisChar);
      numBasesRead++;
      if(numBasesRead >= numBasesRequired) {
        break;
      }
    }
    return outputSeq.toString();
  }
  
  /**
   * geneStartIndex is a position in the gapped strings. Row 0 defines the gene: its end is the
   * gapped index where the numBasesDesired-th base is reached, or geneStartIndex itself if the row
   * runs out first. Each other row takes the columns from geneStartIndex-intergenicSpaceLen to
   * that end plus intergenicSpaceLen, both clamped to its bounds. That slice goes through
   * GeneUtil.eraseNonNumBases and is then trimmed to the placement that best matches row 0.
   */
  public String[] getAlignedSubsequence(final int geneIndex, final int geneStartIndex, 
      final int numBasesDesired, final int intergenicSpaceLen) {
    String geneLongestSeq = alignedSeq[0][geneIndex];
    // Find the gene end index
    int numBasesRead = 0;
    int geneEndIndex = geneStartIndex;
    for(int i = geneStartIndex; i < geneLongestSeq.length(); i++) {
      if(geneLongestSeq.charAt(i) > 4 || geneLongestSeq.charAt(i) < 0) continue; 
      numBasesRead++;
      if(numBasesRead >= numBasesDesired) {
        geneEndIndex = i;
        break;
      }
    }
    // Figure out intergenic start and end index
    int startIndexInSubSeq = geneStartIndex - intergenicSpaceLen;
    if(startIndexInSubSeq < 0) { 
      startIndexInSubSeq = 0;
    }
    // Process gene sequences for each alignment
    String[] subSeqAligned = new String[alignedSeq.length];
    // The slice end is geneEndIndex+1 because geneEndIndex is inclusive.
    subSeqAligned[0] = GeneUtil.eraseNonNumBases(geneLongestSeq.substring(geneStartIndex, geneEndIndex+1));
    for(int i = 1; i < alignedSeq.length; i++) {
      int lastIndexInSubSeq = geneEndIndex + intergenicSpaceLen;
      int maxIndex = alignedSeq[i][geneIndex].length();
      if(lastIndexInSubSeq >= maxIndex) {
        lastIndexInSubSeq = maxIndex - 1;
      }
      subSeqAligned[i] = GeneUtil.eraseNonNumBases(alignedSeq[i][geneIndex].substring(startIndexInSubSeq, lastIndexInSubSeq+1)); 
      subSeqAligned[i] = getBestAlignedSubSeq(subSeqAligned[0], subSeqAligned[i]);	// This will make all the string the same length
    }
    return subSeqAligned;
  }
  
  /**
   * Unlike getAlignedSubsequence, here the end is exclusive, gaps are kept and row 0 is left out,
   * so result index i-1 holds species i. For geneStartIndex 20, geneEndIndex 50 and
   * intergenicSpaceLen 5, each row gives columns 15 to 54, cut short at its length.
   */
  public String[] getAlignedSubseqWithGapsExcept1st(final int geneIndex, final int geneStartIndex, 
      final int geneEndIndex, final int intergenicSpaceLen) {
    // Figure out intergenic start and end index
    int startIndexInSubSeq = geneStartIndex - intergenicSpaceLen;
    if(startIndexInSubSeq < 0) { 
      startIndexInSubSeq = 0;
    }
    // Process gene sequences for each alignment
    String[] subSeqAligned = new String[alignedSeq.length-1];
    for(int i = 1; i < alignedSeq.length; i++) {
      int lastIndexInSubSeq = geneEndIndex + intergenicSpaceLen;
      int maxIndex = alignedSeq[i][geneIndex].length();
      if(lastIndexInSubSeq > maxIndex) {
        lastIndexInSubSeq = maxIndex;
      }
      // Keeps the end from going negative. The start must still not exceed the clamped end, or
      // substring throws.
      if(lastIndexInSubSeq < 0) lastIndexInSubSeq = 0;
      subSeqAligned[i-1] = alignedSeq[i][geneIndex].substring(startIndexInSubSeq, lastIndexInSubSeq); 
    }
    return subSeqAligned;
  }  

  /**
   * Fills only the gap-free array; the gene count is taken from species 0.
   */
  public void readUngappedAlignedSeq(String alignedSeqFilename, int numSpecies) throws IOException {
    alignedSeqWoGap = readFastaSeq(alignedSeqFilename, numSpecies);
    numOfSpecies = numSpecies;
    numOfGenes = alignedSeqWoGap[0].length;
  }
  
  /**
   * alignedSeq must be loaded here, or assigned directly, before extractAlignedSeqWithoutGap or
   * the window methods are used.
   */
  public void readAlignedSeq(String alignedSeqFilename, int numSpecies) throws IOException {
    alignedSeq = readFastaSeq(alignedSeqFilename, numSpecies);
    numOfSpecies = numSpecies;
    numOfGenes = alignedSeq[0].length;
  }
  
  /**
   * Builds the gap-free array from alignedSeq by deleting every code above 4. numOfSpecies and
   * numOfGenes must already match alignedSeq, as readAlignedSeq leaves them.
   */
  public void extractAlignedSeqWithoutGap() {
    alignedSeqWoGap = new String[numOfSpecies][numOfGenes];
    for(int i = 0; i < numOfSpecies; i++) {
      for(int j = 0; j < numOfGenes; j++) {
        StringBuffer seqBuffer = new StringBuffer(alignedSeq[i][j]);
        for(int k = 0; k < seqBuffer.length(); k++) {
          if(seqBuffer.charAt(k) > 4) {
            seqBuffer.deleteCharAt(k);
            // Step back because the deletion shifts the next character into slot k, so runs of
            // consecutive gaps are all removed.
            k--;
          }
        }
        alignedSeqWoGap[i][j] = seqBuffer.toString();
      }
    }
  }
  
  public int getNumOfGenes() {
    return numOfGenes;
  }
  
  public int getNumOfSpecies() {
    return numOfSpecies;
  }
  
  /**
   * Returns the arrays held by this object, so changes made by the caller show up here.
   */
  public String[][] getAlignedSeq() {
    return alignedSeq;
  }
  
  public String[] getAlignedSeq(int speciesIndex) {
    return alignedSeq[speciesIndex];
  }
  
  public String[][] getAlignedSeqWoGap() {
    return alignedSeqWoGap;
  }
  
  public String[] getAlignedSeqWoGap(int speciesIndex) {
    return alignedSeqWoGap[speciesIndex];
  }
  
  /**
   * Measured on the gap-free array, which must have been filled first.
   */
  public int getAlignedSeqLength(int speciesIndex, int geneIndex) {
    int length = alignedSeqWoGap[speciesIndex][geneIndex].length();
    return length;
  }
  
  /**
   * Each header must be followed by exactly numOfSpecies sequence lines, taken as species 0, 1 and
   * so on in order. Other lines that do not start with ">" are passed over. A header with fewer
   * than numOfSpecies lines after it makes the ++i read run past the array. The gene count comes
   * from species 0's list, which equals the header count.
   */
  public static String[][] readFastaSeq(String fastaFile, int numOfSpecies) throws IOException {
    String[] fastaFileArray = GeneUtil.readFileToStringArray(fastaFile);
    ArrayList<String> titleList2 = new ArrayList<String>();
    ArrayList<String>[] seqList = new ArrayList[numOfSpecies];
    for(int i = 0; i < numOfSpecies; i++) {
      seqList[i] = new ArrayList<String>();
    }
    
    for(int i = 0; i < fastaFileArray.length; i++) {
      String headerLine = fastaFileArray[i];
      if(headerLine.startsWith(">")) {
        titleList2.add(headerLine);
        for(int j = 0; j < numOfSpecies; j++) {
          seqList[j].add(fastaFileArray[++i]);
        }
      }
    }
    titleList = titleList2.toArray(new String[titleList2.size()]);
    int numGenes = seqList[0].size();
    String [][] seqArray = new String[numOfSpecies][numGenes];
    for(int i = 0; i < seqArray.length; i++) {
      for(int j = 0; j < seqArray[i].length; j++) {
        seqArray[i][j] = GeneUtil.convertDNAseqToNumStr(seqList[i].get(j));
      }
    }
    return seqArray;
  }
}
