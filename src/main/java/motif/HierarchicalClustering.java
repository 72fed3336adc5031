/*
 * Clusters items by group-average agglomeration over a sparse distance list, where smaller is
 * nearer. readSimMatrix maps ids to dense indices, stores distances in the upper-triangular
 * simMatrix and seeds the candidate lists with pairs at or under the threshold. iterateMerge then
 * repeatedly merges the nearest candidate pair, rewriting candidates with size-weighted average
 * distances, until none is left within the threshold. readSimMatrix must run first because idList
 * sizes clusterList.
 */
package motif;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntIntHashMap;

import java.io.IOException;
import java.util.Arrays;

public class HierarchicalClustering {
	// for the similarity score, smaller is better. 0 is perfect match
	// so if a and b are similar, then we would make clusterList[a].add(b.toNativeArray)
	// clusterList[b].clear
	// the elements in each clusterList[i] have the smallest element as its representative

	private TIntDoubleHashMap[] simMatrix;
	/**
	 * Upper bound on distance for a pair to stay a merge candidate; the no-argument constructor
	 * leaves it 0, so only zero-distance pairs qualify then.
	 */
	private double threshold;
	/**
	 * Distance assumed for any two items with no entry in simMatrix, and used outright in fuzzy
	 * merges.
	 */
	private double defaultDist;
	/**
	 * Sorted distinct ids from the input; a dense index i everywhere else in this class stands for
	 * idList[i].
	 */
	private int[] idList;
	/**
	 * Parallel lists: entry k is a candidate pair of cluster indices with distance
	 * pairVecScore[k]; all three must be edited together to stay aligned.
	 */
	private TIntArrayList pairVecA, pairVecB;
	private TDoubleArrayList pairVecScore;
	/**
	 * One member list per dense index; a cluster merged into another is emptied but keeps its
	 * slot.
	 */
	private TIntArrayList[] clusterList;



	public static void main(String[] args) throws IOException{
		if(args.length<3) {
			System.err.println("Hierarchical clustering using distance measure (0: nearest) based on group averaging");
			System.err.println("usage:java HierarchicalClustering sim_matrix distance_th default_dist");
			System.exit(1);
		}
		String simfile = args[0];
		double distance_th = Double.valueOf(args[1]);
		double default_dist = Double.valueOf(args[2]);
		
		HierarchicalClustering clustering = new HierarchicalClustering(distance_th, default_dist);
		
		//load similarity matrix
		clustering.readSimMatrix(simfile);

		//merge
		System.err.println("Start merge ...");
		clustering.iterateMerge();
		
		
		clustering.printOutCluster();
	}
	public HierarchicalClustering() {
		this.init();
	}
	public HierarchicalClustering(double distance_th, double defaultDist) {
		this.threshold = distance_th;
		this.defaultDist = defaultDist;
		this.init();
	}
	
	public void init() {
		pairVecA = new TIntArrayList();
		pairVecB = new TIntArrayList();
		pairVecScore = new TDoubleArrayList();
	}
	
	public void initClusterList() {
		clusterList = new TIntArrayList[idList.length];
		for(int i=0; i<clusterList.length; i++) {
			clusterList[i] = new TIntArrayList(1);
			clusterList[i].add(i);
		}
	}
	/**
	 * The loop ends when the candidate lists empty or the nearest remaining pair lies above the
	 * threshold; only the non-fuzzy group-average merge is used.
	 */
	public void iterateMerge() {
		initClusterList();
		while(pairVecScore.size() > 0) {
			boolean merged = mergeNearestPairGroupAverage(false);
			if(!merged) {
				break;
			}
		}
	}
	
	
	public void printCluster(int index) {
		for(int j=0; j<clusterList[index].size(); j++) {
			System.out.print(clusterList[index].get(j)+" ");
		}
		System.out.println();
	}
	/**
	 * 
	 * @return true if we successfully merged the nearest cluster pair
	 */
	public boolean mergeNearestPairGroupAverage(boolean fuzzy) {
		//find the nearest pair
		int index = 0;
		// Linear scan for the minimum; on ties the first listed pair wins because the test is
		// strict.
		double min = Double.MAX_VALUE;
		for(int j=0; j<pairVecScore.size(); j++) {
			if(pairVecScore.get(j) < min) {
				index = j;
				min = pairVecScore.get(j);
			}
		}
		
		if(min>this.threshold) {
			return false;
		}
		
		//the two groups to merge
		int beforeIndex = pairVecA.get(index);
		int otherIndex = pairVecB.get(index);
		int before_size = clusterList[beforeIndex].size();
		int other_size = clusterList[otherIndex].size();
		
		//remove the group1 vs. group2 from list	
		pairVecA.remove(index);
		pairVecB.remove(index);
		pairVecScore.remove(index);
		
		// Maps each cluster X paired with group2 to that pair's position, so group1's pairs can
		// find the matching group2 pair directly.
		TIntIntHashMap mapGroup2 = new TIntIntHashMap();
		//map each partner of group2 to the index of its pair
		for(int j=0; j<pairVecA.size(); j++) {
			int indexA = pairVecA.get(j);
			int indexB = pairVecB.get(j);
			if(indexA == otherIndex) {
				mapGroup2.put(indexB, j);
			}else if(indexB == otherIndex) {
				mapGroup2.put(indexA, j);
			}
		}
		
	
		
		//update group1 vs something with the size-weighted average distance
		TIntArrayList eliList = new TIntArrayList();
		// For each group1–X pair, group1's and group2's distances to X are weighted by cluster
		// size: sizes 2 and 1 with distances 0.2 and 0.5 give (0.4+0.5)/3 = 0.3.
		for(int j=0; j<pairVecA.size(); j++) {
			int indexA = pairVecA.get(j);
			int indexB = pairVecB.get(j);
			if(indexA == beforeIndex || indexB == beforeIndex) {
				if(indexA == beforeIndex) {
					indexA = indexB;
					indexB = beforeIndex;
				}
				if(mapGroup2.containsKey(indexA)) {
					//both groups have a pair with indexA: keep one with distance weighted by cluster size
					int another = mapGroup2.get(indexA);
					double avg_score = (pairVecScore.get(j)*before_size+pairVecScore.get(another)*other_size)/(before_size+other_size);
					if(avg_score > this.threshold) {
						eliList.add(j);
					}else {
						pairVecScore.set(j, avg_score);
					}
					// The group2–X pair is always dropped since its distance is folded into the
					// group1–X entry, and X leaves the map so the later loop skips it.
					eliList.add(another);
					mapGroup2.remove(indexA);
				}else {
					double dist = 0;
					
					if(fuzzy) {
						dist = this.defaultDist;
					}else {
						// No group2–X candidate is stored, so that distance is recomputed as the
						// member-pair average, with defaultDist for pairs missing from simMatrix.
						dist = calculate_distance_between_two_groups_average(otherIndex,indexA);
					}
					double avg_score = (pairVecScore.get(j)*before_size+dist*other_size)/(before_size+other_size);
					if(avg_score > this.threshold) {
						eliList.add(j);
					}else {
						pairVecScore.set(j, avg_score);
					}
				}
			}
		}
		
		
		//deal with group2 vs something out of the last loop
		int[] pairIndices = mapGroup2.getValues();
		for(int j=0; j<pairIndices.length; j++) {
			int index2 = pairIndices[j];
			int indexA = pairVecA.get(index2);
			int indexB = pairVecB.get(index2);
			
			if(indexA == otherIndex || indexB == otherIndex) {
				if(indexB != otherIndex) {
					indexA = indexB;
					indexB = otherIndex;
				}
				
				double dist = 0;
				
				if(fuzzy) {
					dist = this.defaultDist;
				}else {
					dist = calculate_distance_between_two_groups_average(beforeIndex,indexA);
				}
				double avg_score = (pairVecScore.get(index2)*other_size+dist*before_size)/(before_size+other_size);
				if(avg_score > this.threshold) {
					eliList.add(index2);
				}else {
					pairVecScore.set(index2, avg_score);
					if(beforeIndex<=indexA) {
						pairVecA.set(index2, beforeIndex);
						pairVecB.set(index2, indexA);
					}else {
						pairVecA.set(index2, indexA);
						pairVecB.set(index2, beforeIndex);
					}
				}
			}
		}
		
		
		//remove eliminated pairs, from the back
		eliList.sort();
		for(int j=eliList.size()-1; j>=0; j--) {
			pairVecA.remove(eliList.get(j));
			pairVecB.remove(eliList.get(j));
			pairVecScore.remove(eliList.get(j));
		}
		
		
		//clusterList[beforeIndex] becomes clusterList[beforeIndex]+clusterList[otherIndex]
		clusterList[beforeIndex].add(clusterList[otherIndex].toNativeArray());
		clusterList[beforeIndex].trimToSize();
		clusterList[otherIndex].clear();

		return true;
	}
	
	
	/**
	 * 
	 * @return true if we successfully merged the nearest cluster pair
	 */
	public boolean mergeNearestPair() {
		//find the nearest pair
		int index = 0;
		double min = Double.MAX_VALUE;
		for(int j=0; j<pairVecScore.size(); j++) {
			if(pairVecScore.get(j) < min) {
				index = j;
				min = pairVecScore.get(j);
			}
		}
		
		if(min>this.threshold) {
			return false;
		}
		
		//merge clusterIndex
		int beforeIndex = pairVecA.get(index);
		int otherIndex = pairVecB.get(index);
		clusterList[beforeIndex].add(clusterList[otherIndex].toNativeArray());
		clusterList[beforeIndex].trimToSize();
		clusterList[otherIndex].clear();
		
		//remove the two clusters	
		pairVecA.remove(index);
		pairVecB.remove(index);
		pairVecScore.remove(index);
		
		TIntIntHashMap mapGroup1 = new TIntIntHashMap();
		//generate set for group 1
		for(int j=0; j<pairVecA.size(); j++) {
			int indexA = pairVecA.get(j);
			int indexB = pairVecB.get(j);
			if(indexA == beforeIndex) {
				mapGroup1.put(indexB, 1);
			}else if(indexB == beforeIndex) {
				mapGroup1.put(indexA, 1);
			}
		}
		
	
		
		//replace group2 vs something with group1 vs something
		for(int j=pairVecA.size()-1; j>=0; j--) {
			if(pairVecA.get(j) == otherIndex) {
				if(mapGroup1.containsKey(pairVecB.get(j))) {
					pairVecA.remove(j);
					pairVecB.remove(j);
					pairVecScore.remove(j);
				}else {
					pairVecA.set(j, beforeIndex);
				}
			}else if(pairVecB.get(j) == otherIndex) {
				if(mapGroup1.containsKey(pairVecA.get(j))) {
					pairVecA.remove(j);
					pairVecB.remove(j);
					pairVecScore.remove(j);
				}else {
					pairVecB.set(j, beforeIndex);
				}
			}	
		}
		

		//dist of group1 vs someting 
		for(int j=pairVecScore.size()-1; j>=0; j--) {
			int indexA = pairVecA.get(j);
			int indexB = pairVecB.get(j);
			if(indexA == beforeIndex || indexB == beforeIndex) {
				if(indexA > indexB) {
					pairVecA.set(j, indexB);
					pairVecB.set(j, indexA);
				}
				
				double score = calculate_distance_between_two_groups(pairVecA.get(j), pairVecB.get(j));
				if(score <= this.threshold) {
					pairVecScore.set(j, score);
				}else {
					pairVecScore.remove(j);
					pairVecA.remove(j);
					pairVecB.remove(j);
				}
			}
		}
		return true;
	}
	

	public double calculate_distance_between_two_groups(int IndexA, int IndexB) {
		return calculate_distance_between_two_groups_average(IndexA, IndexB);
	}
	
	/**
	 * Averages the distance over every cross pair of members, skipping an item paired with itself,
	 * looking each up under its smaller index. Example: {0,1} and {2}, only 0–2 stored at 0.4,
	 * defaultDist 1.0, give (0.4+1.0)/2 = 0.7.
	 */
	public double calculate_distance_between_two_groups_average(int[] groupA, int[] groupB) {
		int num = 0;
		double sum = 0;
		for(int i=0; i<groupA.length; i++) {
			for(int j=0; j<groupB.length; j++) {
				
				if(groupA[i]==groupB[j])
					continue;
				int index1, index2;
				if(groupA[i] <= groupB[j]) {
					index1 = groupA[i];
					index2 = groupB[j];
				}else {
					index1 = groupB[j];
					index2 = groupA[i];
				}
				num++;
	
				if(simMatrix[index1]!=null && simMatrix[index1].containsKey(index2)) {
					sum += simMatrix[index1].get(index2);
				}else{
					sum += this.defaultDist;
				}
			}
		}
		if(num>0) {
			return sum/num;
		}else {
			// With no cross pairs, as for two empty groups or the same single item, the result is
			// Double.MIN_VALUE, the smallest positive double, not zero.
			return Double.MIN_VALUE;
		}
	}
	
	public double calculate_distance_between_two_groups_average(int IndexA, int IndexB) {
		int [] groupA = clusterList[IndexA].toNativeArray();
		int [] groupB = clusterList[IndexB].toNativeArray();
		
		return this.calculate_distance_between_two_groups_average(groupA, groupB);
	}
	

	/**
	 * load similarity matrix from disk
	 * @param filename
	 */
	public void readSimMatrix(String filename) throws IOException{
		// Each line is split on whitespace: two integer ids, then the distance; further fields are
		// ignored.
		String[] content = GeneUtil.readFileToStringArray(filename);
		TIntArrayList idListA = new TIntArrayList();
		TIntArrayList idListB = new TIntArrayList();
		TDoubleArrayList scoreList = new TDoubleArrayList();
		
		for(int i=0; i<content.length; i++) {
			String[] temp = content[i].split("\\s+");
			idListA.add( Integer.valueOf(temp[0]).intValue() );
			idListB.add( Integer.valueOf(temp[1]).intValue() );
			scoreList.add( Double.valueOf(temp[2]).doubleValue() );
		}
		
		
		//make idList and init simMatrix
		TIntIntHashMap set = new TIntIntHashMap();
		for (int i=0; i<idListA.size(); i++) {
			set.put(idListA.get(i), 1);
			set.put(idListB.get(i), 1);
		}
		// Ids become dense indices by sorted order: ids 7, 3 and 12 give idList [3, 7, 12], so 3
		// maps to 0, 7 to 1 and 12 to 2.
		this.idList = set.keys();
		Arrays.sort(idList);
		this.simMatrix = new TIntDoubleHashMap[idList.length];
		for(int i=0; i<this.simMatrix.length; i++) {
			this.simMatrix[i] = null;
		}
		
		//make mapIdIDList
		set.clear();
		set = null;
		TIntIntHashMap mapIdIDList = new TIntIntHashMap();
		for(int i=0; i<idList.length; i++) {
			mapIdIDList.put(idList[i], i);
		}
		
		//fill the simMatrix
		for(int i=0; i<idListA.size(); i++) {
			int indexA = mapIdIDList.get(idListA.get(i));
			int indexB = mapIdIDList.get(idListB.get(i));
			int before, after;
			if(indexA <= indexB) {
				before = indexA;
				after = indexB;
			}else {
				before = indexB;
				after = indexA;
			}
			
			if(this.simMatrix[before] == null) {
				this.simMatrix[before] = new TIntDoubleHashMap(1);
			}
			this.simMatrix[before].put(after, scoreList.get(i));
			
			//init candidate pairs for clustering
			if(scoreList.get(i) <= this.threshold) {
				pairVecA.add(before);
				pairVecB.add(after);
				pairVecScore.add(scoreList.get(i));
			}
		}
	}
	
	
	public void printOutCluster() {
		// Numbers run consecutively over non-empty clusters only, and members print as original
		// ids via idList.
		int sortedIndex = -1;
		for (int i = 0; i < this.clusterList.length; i++) {
			if (clusterList[i].size() >= 1) {
				sortedIndex++;
				System.out.println(">cluster"+sortedIndex+"\t"+clusterList[i].size());

				for (int j = 0; j < clusterList[i].size(); j++) {
					System.out.println(this.idList[clusterList[i].get(j)]);
				}
				System.out.println();
			}
		}
	}


	
	
}
