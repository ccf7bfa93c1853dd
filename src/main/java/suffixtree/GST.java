package suffixtree;

import java.util.List;

/**
 * Generalized suffix tree of encoded haplotypes: their texts are joined, haplotype h (0-based)
 * closed by its own terminator -h.
 */
public class GST {
    private final SuffixTree tree;

    public GST(List<int[]> haps, List<int[]> original_haps, int num_markers, boolean genotype) {
        int length = haps.size();
        for (int[] hap : haps) {
            length += hap.length;
        }
        int[] text = new int[length];
        int position = 0;
        for (int h = 0; h < haps.size(); h++) {
            System.arraycopy(haps.get(h), 0, text, position, haps.get(h).length);
            position += haps.get(h).length;
            text[position++] = -h;
        }
        tree = new SuffixTree(text, original_haps, genotype);
    }

    public SuffixTree getSuffixTree() {
        return tree;
    }

    /**
     * One line per edge, depth first from the root, indented two spaces per level: the edge's
     * symbols, separated by spaces.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        append(out, tree.getRoot(), "");
        return out.toString();
    }

    private void append(StringBuilder out, Node node, String indent) {
        for (Edge edge : tree.getEdges(node)) {
            out.append(indent).append(tree.getText()[edge.getBeginIndex()]);
            for (int i = edge.getBeginIndex() + 1; i <= edge.getEndIndex(); i++) {
                out.append(' ').append(tree.getText()[i]);
            }
            out.append('\n');
            append(out, edge.getEnd(), indent + "  ");
        }
    }
}
