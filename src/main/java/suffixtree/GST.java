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
}
