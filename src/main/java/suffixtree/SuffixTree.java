package suffixtree;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.OrderedMap;

/**
 * Suffix tree of an int text, built in linear time by Ukkonen's algorithm. Symbols below 1 are
 * terminators, each used once, and the text ends with one. Every leaf edge ends at the first
 * terminator at or after its begin index, so each leaf belongs to the sequence that terminator
 * closes.
 */
public class SuffixTree {
    /** Terminators reachable below each edge, filled by the caller. */
    public Map<Edge, Set<Integer>> edge_to_terminal = new HashMap<>();
    /** Unencoded 0/1/2 haplotypes, haplotype h closed by terminator -h in the text. */
    public List<int[]> original_haps;
    public boolean genotype;
    private final int[] text;
    private final int[] next_terminator;
    private final Node root = new Node();

    public SuffixTree(int[] text, List<int[]> original_haps, boolean genotype) {
        this.text = text;
        this.original_haps = original_haps;
        this.genotype = genotype;
        next_terminator = new int[text.length];
        for (int i = text.length - 1; i >= 0; i--) {
            next_terminator[i] = text[i] < 1 ? i : next_terminator[i + 1];
        }
        build();
    }

    private void build() {
        Node activeNode = root;
        int activeEdge = 0;
        int activeLength = 0;
        int remainder = 0;
        for (int i = 0; i < text.length; i++) {
            remainder++;
            Node lastNew = null;
            while (remainder > 0) {
                if (activeLength == 0) {
                    activeEdge = i;
                }
                Edge edge = activeNode.children.get(Integer.valueOf(text[activeEdge]));
                if (edge == null) {
                    addLeaf(activeNode, i);
                    if (lastNew != null) {
                        lastNew.suffixLink = activeNode;
                        lastNew = null;
                    }
                } else {
                    int length = edge.getSpan() + 1;
                    if (activeLength >= length) {
                        activeEdge += length;
                        activeLength -= length;
                        activeNode = edge.getEnd();
                        continue;
                    }
                    if (text[edge.beginIndex + activeLength] == text[i]) {
                        if (lastNew != null) {
                            lastNew.suffixLink = activeNode;
                        }
                        activeLength++;
                        break;
                    }
                    Node split = new Node();
                    activeNode.children.put(text[edge.beginIndex],
                            new Edge(text, activeNode, split, edge.beginIndex, edge.beginIndex + activeLength - 1));
                    edge.beginIndex += activeLength;
                    edge.start = split;
                    split.children.put(text[edge.beginIndex], edge);
                    addLeaf(split, i);
                    if (lastNew != null) {
                        lastNew.suffixLink = split;
                    }
                    lastNew = split;
                }
                remainder--;
                if (activeNode == root && activeLength > 0) {
                    activeLength--;
                    activeEdge = i - remainder + 1;
                } else if (activeNode != root) {
                    activeNode = activeNode.suffixLink == null ? root : activeNode.suffixLink;
                }
            }
        }
    }

    /**
     * The active point never passes a terminator, since each occurs once, so a leaf can be cut at
     * its terminator as soon as it is made.
     */
    private void addLeaf(Node parent, int begin) {
        parent.children.put(text[begin], new Edge(text, parent, new Node(), begin, next_terminator[begin]));
    }

    public Node getRoot() {
        return root;
    }

    public Collection<Edge> getEdges(Node node) {
        return node.children.values();
    }

    public OrderedMap<Integer, Edge> getAdjacencies(Node node) {
        return node.children;
    }

    public int[] getText() {
        return text;
    }
}
