/*
 * Builds a counting prefix tree of base-coded sequences and generalises it into degenerate
 * (IUB-coded) motifs. addUniqueSeq and addDegenerateSeq put sequences in: they walk a path of
 * child codes, create any node that is missing and add to the count of each node they pass.
 * addDegenerateChildren then works level by level. It merges sibling subtrees into new children
 * labelled with covering codes, drops weak or already-degenerate originals and rebuilds the child
 * index. fitSeqToTree and its rank variant push sequences through every matching branch to recount
 * them. The thresholds are static, so setting them affects every tree.
 */
package motif;

import gnu.trove.TIntIntHashMap;

import java.io.IOException;
import java.util.ArrayList;

public class MotifTree {
	private char base; // codes below 4 are plain bases, 4 to 10 are IUB codes, 10 matches any base

	private int count; // counts the number of sequence under this node

	private ArrayList children; // nodes stored here, same order to the indexMap

	private TIntIntHashMap indexMap; // given the base, returns the index of the children

	/**
	 * Set by addChild and expandToDegenerateChild; it is null only at the root, which is what
	 * stops getPrefix before the root's own code.
	 */
	private MotifTree parent;

	/**
	 * Upper limit on codes other than the wildcard 10 along a path; it is enforced only after
	 * setMaxInfoCodeNum has turned on the check below.
	 */
	private static int MAX_INFO_CODE_NUM = 2;

	private static boolean CHECK_MAX_INFO_CODE_NUM = false;

	/**
	 * A child survives addDegenerateChildren only if its count, or the summed count of the
	 * siblings it covers, reaches this value.
	 */
	private static int MIN_COUNT_NUM = 100;

	/**
	 * Indexed by code, each entry lists the plain bases that code covers; code 10 covers all four.
	 */
	private static final char[][] IUB_CODE_MAP_TO_BASE = { { 0 }, { 1 }, { 2 }, { 3 }, { 2, 3 }, { 0, 1 },
			{ 0, 2 }, { 1, 2 }, { 0, 3 }, { 1, 3 }, { 0, 1, 2, 3 } };

	private static final char[][] BASE_MAP_TO_DI_IUB_CODE = {};

	// the two-base code covering bases i and j: K=4, M=5, R=6, S=7, W=8, Y=9
	private static final char[][] BASE_PAIR_MAP_TO_IUB_CODE = { { 0, 5, 6, 8 }, { 5, 1, 7, 9 }, { 6, 7, 2, 4 },
			{ 8, 9, 4, 3 } };

	public static void main(String args[]) throws IOException {

		char[] array = {};

		MotifTree seq = new MotifTree();
		seq.addUniqueSeq(array);

		MotifTree running = seq;
		for (int i = 0; i < array.length; i++) {
			running = running.addChild(array[i]);
		}
		System.out.println(running.count);
	}

	/**
	 * The thresholds set here are static and shared by every tree, not only this one.
	 */
	public MotifTree(int minCountNum, int infoCodeNum) {
		init();
		base = 10;
		setMinCountNum(minCountNum);
		setMaxInfoCodeNum(infoCodeNum);
	}

	public MotifTree(int minCountNum) {
		init();
		base = 10;
		setMinCountNum(minCountNum);
	}

	public MotifTree() {
		init();
		base = 10;
	}

	public MotifTree(char myBase) {
		base = myBase;
		init();
	}

	public void init() {
		children = new ArrayList(0);
		indexMap = new TIntIntHashMap(0);
		count = 0;
	}

	public static void setMinCountNum(int v) {
		MIN_COUNT_NUM = v;
	}

	/**
	 * Once called, the code-number limit stays on for all trees; nothing here turns it off.
	 */
	public static void setMaxInfoCodeNum(int v) {
		MAX_INFO_CODE_NUM = v;
		CHECK_MAX_INFO_CODE_NUM = true;
	}

	/**
	 * Works depth first: each leaf yields one line made of the codes on its path below this node,
	 * then '#' and the leaf's count. This node's own code is left out.
	 */
	public String[] getStoredSeqList() {
		ArrayList lines = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			MotifTree tempNode = (MotifTree) children.get(i);
			String baseStr = Character.toString(tempNode.base);
			if (tempNode.children.size() >= 1) {
				String[] mappedSeq = tempNode.getStoredSeqList();
				for (int j = 0; j < mappedSeq.length; j++) {
					lines.add(new String(baseStr + mappedSeq[j]));
				}
			} else {
				lines.add(baseStr + "#" + tempNode.count);
			}

		}
		String[] linesArray = (String[]) lines.toArray(new String[lines.size()]);
		return linesArray;

	}

	/**
	 * Collects codes while walking up through parents, then reverses them so the result reads from
	 * just below the root down to this node; the root itself gets an empty string.
	 */
	public String getPrefix() {
		StringBuffer buffer = new StringBuffer();
		MotifTree tempNode = this;
		while (tempNode != null && tempNode.parent != null) {
			buffer.append(tempNode.base);
			tempNode = tempNode.parent;
		}
		buffer.reverse();
		return buffer.toString();
	}

	public MotifTree[] getBottomNodes() {
		ArrayList bottoms = getBottomNodeList();
		return (MotifTree[]) bottoms.toArray(new MotifTree[bottoms.size()]);
	}

	public ArrayList getBottomNodeList() {
		ArrayList lines = new ArrayList();

		if (children.size() < 1) {
			lines.add(this);
		}

		for (int i = 0; i < children.size(); i++) {
			MotifTree tempNode = (MotifTree) children.get(i);
			lines.addAll(tempNode.getBottomNodeList());
		}

		return lines;
	}

	public void clearCountNum() {
		count = 0;
		for (int i = 0; i < children.size(); i++) {
			((MotifTree) children.get(i)).clearCountNum();
		}
	}

	/**
	 * Adds the sibling's count and deep-copies its subtree; where a child code already exists,
	 * counts are summed instead of creating a duplicate node.
	 */
	public void mergeSiblingNode(MotifTree other) {
		count += other.count;
		for (int i = 0; i < other.children.size(); i++) {
			addChildNode((MotifTree) other.children.get(i));
		}
	}

	/**
	 * Recreates childRef's whole subtree through addChild, so counts add into any existing path
	 * with the same codes.
	 */
	public void addChildNode(MotifTree childRef) {
		MotifTree neighbor = addChild(childRef.base, childRef.count);
		for (int i = 0; i < childRef.children.size(); i++) {
			neighbor.addChildNode((MotifTree) childRef.children.get(i));
		}
	}

	/**
	 * Adds one child per applicable IUB code and drops originals below MIN_COUNT_NUM or already
	 * degenerate. It then prunes paths with too many informative codes if the check is on, and
	 * rebuilds the index before recursing into the survivors.
	 */
	public void addDegenerateChildren() {

		if (children.size() < 1) {
			return;
		}

		// add the degenerate children covering the bases of the existing children
		char[] array = new char[children.size()];
		for (int i = 0; i < children.size(); i++) {
			array[i] = ((MotifTree) children.get(i)).base;
		}

		char[] IUBlist = getApplicableIUBcode(array);

		// Captured before degenerate children are appended after the originals, so each expansion
		// and the trim treat only indexes 0 to n-1 as originals.
		int n = children.size();
		for (int i = 0; i < IUBlist.length; i++) {
			expandToDegenerateChild(IUBlist[i], n);
		}

		trimOriginalChildren(n);

		if (CHECK_MAX_INFO_CODE_NUM) {
			limitChildrenWithCodeNumber();
		}

		// Removals and appends have shifted positions, and addChild finds children only through
		// indexMap.
		updateIndexMap();

		for (int i = 0; i < children.size(); i++) {
			MotifTree tempNode = (MotifTree) children.get(i);
			tempNode.addDegenerateChildren();
		}
	}

	/**
	 * Counts every code below 10 in each child's prefix, so the wildcard costs nothing. With a
	 * limit of 2, prefix 0,10,6,2 has three such codes and the child is removed.
	 */
	public void limitChildrenWithCodeNumber() {
		for (int i = children.size() - 1; i >= 0; i--) {
			MotifTree tempNode = (MotifTree) children.get(i);
			String prefix = tempNode.getPrefix();
			int infoCodeNum = 0;
			for (int j = 0; j < prefix.length(); j++) {
				if (prefix.charAt(j) < 10) {
					infoCodeNum++;
				}
			}
			if (infoCodeNum > MAX_INFO_CODE_NUM) {
				children.remove(i);
			}

		}
	}

	public void updateIndexMap() {
		indexMap.clear();
		for (int i = 0; i < children.size(); i++) {
			MotifTree tempNode = (MotifTree) children.get(i);
			indexMap.put(tempNode.base, i);
		}
	}

	/**
	 * Walking backwards lets remove(i) run without shifting the original indexes still to visit;
	 * the degenerate children behind them just move down.
	 */
	public void trimOriginalChildren(int n) {
		for (int i = n - 1; i >= 0; i--) {
			MotifTree tempNode = (MotifTree) children.get(i);
			if (tempNode.count < MIN_COUNT_NUM || tempNode.base >= 4) {
				children.remove(i);
			}
		}
	}

	/**
	 * Adds a child for the given IUB code merging the matching original
	 * children, if their total count reaches the minimum count.
	 * 
	 * @param IUBcode
	 * @param originNodeNum
	 */
	public void expandToDegenerateChild(char IUBcode, int originNodeNum) {

		// boolean to check if this is contained by the original nodes
		boolean[] boolArray = new boolean[originNodeNum];
		// Marks the originals the code covers; e.g. code 6 covers bases 0 and 2, while a
		// degenerate original matches only an identical code.
		for (int i = 0; i < originNodeNum; i++) {
			MotifTree seqNode = (MotifTree) children.get(i);
			if (isIUBcodeMatched(seqNode.base, IUBcode)) {
				boolArray[i] = true;
			} else {
				boolArray[i] = false;
			}
		}

		int expNum = 0;
		for (int i = 0; i < originNodeNum; i++) {
			if (boolArray[i]) {
				expNum += ((MotifTree) children.get(i)).count;
			}
		}

		// Below the threshold no node is created, so rare combinations never become degenerate
		// children.
		if (expNum < MIN_COUNT_NUM) {
			return;
		}

		MotifTree newDegenerateChild = new MotifTree(IUBcode);

		// Each covered sibling is deep-copied in, so the new subtree sums their subtrees path by
		// path and leaves the originals in place.
		for (int i = 0; i < originNodeNum; i++) {
			if (boolArray[i]) {
				newDegenerateChild.mergeSiblingNode((MotifTree) children.get(i));
			}
		}

		// Merging must reproduce exactly the summed count; a mismatch ends the whole process.
		if (newDegenerateChild.count != expNum) {
			System.out.println("Error: count inconsistent " + newDegenerateChild.count + "\t" + expNum);
			System.exit(1);
		}

		// Appended after the originals but not yet in indexMap; updateIndexMap registers it later.
		children.add(newDegenerateChild);
		newDegenerateChild.parent = this;

	}

	/**
	 * A plain base matches when the code's table entry lists it; e.g. base 1 against code 9 finds
	 * {1,3} and returns true.
	 */
	public static boolean isIUBcodeMatched(char base, char IUBcode) {
		if (IUBcode == 10) {
			return true;
		}
		if (base >= 4) {
			if (IUBcode == base) {
				return true;
			} else {
				return false;
			}
		}
		char[] baseMatchList = IUB_CODE_MAP_TO_BASE[IUBcode];
		for (int i = 0; i < baseMatchList.length; i++) {
			if (base == baseMatchList[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns, in ascending order, the codes already degenerate among the children plus the
	 * two-base code for each pair of plain bases present. The wildcard 10 (slot 6) is added
	 * whenever at least two codes result. Bases 0,1,2 give pairs 5,6,7 and so 5,6,7,10; bases 0,2
	 * alone give just 6.
	 */
	public static char[] getApplicableIUBcode(char baseList[]) {
		boolean[] boolArray1 = new boolean[4];
		for (int i = 0; i < 4; i++) {
			boolArray1[i] = false;
		}
		boolean[] boolArray2 = new boolean[10 - 3];
		for (int i = 0; i < 10 - 3; i++) {
			boolArray2[i] = false;
		}

		for (int i = 0; i < baseList.length; i++) {
			char tempBase = baseList[i];
			if (tempBase < 4) {
				boolArray1[tempBase] = true;
			} else {
				boolArray2[tempBase - 4] = true;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (boolArray1[i]) {
				for (int j = (i + 1); j < 4; j++) {
					if (boolArray1[j]) {
						boolArray2[BASE_PAIR_MAP_TO_IUB_CODE[i][j] - 4] = true;
					}
				}
			}
		}

		int count = 0;
		for (int i = 0; i < 10 - 3; i++) {
			if (boolArray2[i]) {
				count++;
			}
		}

		if (!boolArray2[6] && count > 1) {
			boolArray2[6] = true;
			count++;
		}

		char[] result = new char[count];
		int index = 0;
		for (int i = 0; i < 10 - 3; i++) {
			if (boolArray2[i]) {
				result[index++] = (char) (i + 4);
			}
		}
		return result;
	}

	public void addUniqueSeq(char[] seq) {
		addUniqueSeq(seq, 1);
	}

	/**
	 * Adds num to this node and to every node on the path, so each node counts the sequences
	 * passing through it.
	 */
	public void addUniqueSeq(char[] seq, int num) {
		count += num;
		MotifTree running = this;
		for (int i = 0; i < seq.length; i++) {
			running = running.addChild(seq[i], num);
		}
	}

	/**
	 * Finds the child through indexMap or appends and registers a new one; either way its parent
	 * is reset and num is added.
	 */
	public MotifTree addChild(char base, int num) {
		MotifTree neighbor;
		if (indexMap.containsKey(base)) {
			neighbor = (MotifTree) children.get(indexMap.get(base));
		} else {
			neighbor = new MotifTree(base);
			children.add(neighbor);
			indexMap.put(base, children.size() - 1);
		}
		neighbor.parent = this;
		neighbor.count += num;
		return neighbor;
	}

	public MotifTree addChild(char base) {
		return addChild(base, 1);
	}

	/**
	 * The sequence base is passed as the base and the child's code as the code, so a plain base
	 * matches an equal plain child and every degenerate child covering it.
	 */
	public MotifTree[] getMatchedChildren(char seqBase) {
		ArrayList lines = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			MotifTree tempNode = (MotifTree) children.get(i);
			if (isIUBcodeMatched(seqBase, tempNode.base)) {
				lines.add(tempNode);
			}
		}
		MotifTree[] matchedList = (MotifTree[]) lines.toArray(new MotifTree[lines.size()]);
		return matchedList;
	}

	public void increaseCount() {
		count++;
	}

	public int getCount() {
		return count;
	}

	public void fitSeqToTree(String seq) {
		fitSeqToTree(seq, 0);
	}

	/**
	 * One base can match several children, and each matched branch gains one and is followed
	 * further, so one sequence may be counted along many paths.
	 */
	public void fitSeqToTree(String seq, int seqIndex) {
		if (seqIndex >= seq.length()) {
			return;
		}

		MotifTree[] nodes = getMatchedChildren(seq.charAt(seqIndex));
		if (nodes.length < 1) {
			return;
		}
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].count += 1;
			nodes[i].fitSeqToTree(seq, seqIndex + 1);
		}
	}

	public void fitSeqToTreeWithRankNum(String seq, int rankNum) {
		fitSeqToTreeWithRankNum(seq, 0, rankNum);
	}

	/**
	 * Only leaves that are reached gain rankNum; inner nodes keep their counts.
	 */
	public void fitSeqToTreeWithRankNum(String seq, int seqIndex, int rankNum) {
		if (seqIndex >= seq.length()) {
			return;
		}

		MotifTree[] nodes = getMatchedChildren(seq.charAt(seqIndex));
		if (nodes.length < 1) {
			return;
		}
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].children.size() < 1) {
				nodes[i].count += rankNum;
			}
			nodes[i].fitSeqToTreeWithRankNum(seq, seqIndex + 1, rankNum);
		}
	}

	public void addDegenerateSeq(char[] seq) {
		addDegenerateSeq(seq, 0);
	}

	/**
	 * Branches on every code returned for the current character; addChild adds one to each node
	 * visited, and the node reached at the end is incremented again.
	 */
	public void addDegenerateSeq(char[] seq, int index) {
		if (index == seq.length) {
			increaseCount();
			return;
		}

		char[] subCodeList = getSubsumingIUBcode(seq[index]);

		for (int i = 0; i < subCodeList.length; i++) {
			addChild(subCodeList[i]).addDegenerateSeq(seq, index + 1);
		}
	}

	/**
	 * Each listed two-base letter maps to itself and 'N'; any unlisted character maps to 'N'
	 * alone.
	 */
	public static char[] getSubsumingIUBcode(char base) {
		if (base == 'A') {
			return new char[] {};
		} else if (base == 'C') {
			return new char[] {};
		} else if (base == 'G') {
			return new char[] {};
		} else if (base == 'T') {
			return new char[] {};
		} else if (base == 'R') {
			return new char[] { 'R', 'N' };
		} else if (base == 'W') {
			return new char[] { 'W', 'N' };
		} else if (base == 'S') {
			return new char[] { 'S', 'N' };
		} else if (base == 'Y') {
			return new char[] { 'Y', 'N' };
		} else if (base == 'K') {
			return new char[] { 'K', 'N' };
		} else if (base == 'M') {
			return new char[] { 'M', 'N' };
		} else {
			return new char[] { 'N' };
		}
	}
}
