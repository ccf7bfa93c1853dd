/*
 * Builds a generalized suffix tree over six seeded random haplotypes and checks its structure.
 * Each suffix, including the lone terminator, must spell a root path that ends exactly at a leaf.
 * The number of leaves must equal the number of suffixes.
 */
package suffixtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SuffixTreeTest {

    @Test
    public void everySuffixSpellsPathToLeafOnItsTerminator() {
        Random random = new Random(3);
        List<int[]> haps = new ArrayList<>();
        int suffixes = 0;
        for (int h = 0; h < 6; h++) {
            int[] hap = new int[30];
            for (int i = 0; i < hap.length; i++) {
                // Haplotype 0 is all 1s, so its long repeats force many edge splits and
                // suffix-link moves during the build.
                hap[i] = h == 0 ? 1 : 1 + random.nextInt(2);
            }
            haps.add(hap);
            // A 30-symbol haplotype has 31 suffixes, counting the one made of its terminator
            // alone, so six haplotypes give 186.
            suffixes += hap.length + 1;
        }
        SuffixTree tree = new GST(haps, haps, 30, false).getSuffixTree();
        for (int h = 0; h < haps.size(); h++) {
            for (int start = 0; start <= haps.get(h).length; start++) {
                int[] suffix = Arrays.copyOfRange(haps.get(h), start, haps.get(h).length + 1);
                // copyOfRange pads one slot past the array's end, and that slot takes terminator
                // -h. For h = 0 the terminator is 0, which no symbol of value 1 or 2 can match.
                suffix[suffix.length - 1] = -h;
                Edge edge = null;
                int index = 0;
                for (int symbol : suffix) {
                    // When index has run past the current edge, the walk descends through the
                    // child keyed by the next symbol.
                    if (edge == null || index > edge.getEndIndex()) {
                        edge = tree.getAdjacencies(edge == null ? tree.getRoot() : edge.getEnd()).get(symbol);
                        assertNotNull(edge);
                        index = edge.getBeginIndex();
                    }
                    assertEquals(symbol, tree.getText()[index++]);
                }
                assertEquals(edge.getEndIndex(), index - 1);
                // The walk must consume the whole edge and land on a node with no children. This
                // holds because leaf edges stop at their terminator.
                assertTrue(tree.getEdges(edge.getEnd()).isEmpty());
            }
        }
        int leaves = 0;
        LinkedList<Node> stack = new LinkedList<>(List.of(tree.getRoot()));
        while (!stack.isEmpty()) {
            Node node = stack.pop();
            leaves += tree.getEdges(node).isEmpty() ? 1 : 0;
            tree.getEdges(node).forEach(edge -> stack.push(edge.getEnd()));
        }
        // Every leaf is counted once by the stack walk, so equality means no suffix shares a leaf
        // with another.
        assertEquals(suffixes, leaves);
    }
}
