/*
 * Checks IBD.merge on two haplotypes whose gap alleles are set by hand. Each tree carries
 * one-symbol placeholder texts, because merge reads only original_haps and the genotype flag.
 */
package structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import suffixtree.GST;
import suffixtree.SuffixTree;

public class IBDTest {
    /**
     * Terminators 0 and -1 close haplotypes 0 and 1, and merge turns them into members 0 and 1.
     */
    private static final Set<Integer> PAIR = Set.of(0, -1);

    /** Haplotypes 0 and 1 over markers 0 to 9. */
    private static IBD segment() {
        IBD ibd = new IBD(0);
        ibd.addTract(new Tract(PAIR, 0, 9, 0));
        return ibd;
    }

    private static SuffixTree tree(boolean genotype, int[] first, int[] second) {
        return new GST(List.of(new int[] {1}, new int[] {1}), List.of(first, second), first.length, genotype)
                .getSuffixTree();
    }

    /** Haplotype 1 disagrees with haplotype 0 at every step-th marker of 10 to 5009. */
    private static SuffixTree gapWithMismatchEvery(int step) {
        int[] second = new int[5100];
        // The segment ends at 9 and the tract begins at 5010, so the gap is markers 10 to 5009,
        // giving n = 5000 comparisons for one pair. Step 20 gives 250 mismatches and step 5 gives
        // 1000.
        for (int m = 10; m < 5010; m += step) {
            second[m] = 1;
        }
        return tree(false, new int[5100], second);
    }

    @Test
    public void mergeWeighsMismatchesInGap() {
        // Over 5000 markers the binomial terms leave a double's range outside log space.
        IBD ibd = segment();
        assertTrue(ibd.merge(new Tract(PAIR, 5010, 5050, 1), gapWithMismatchEvery(20)));
        assertEquals(5050, ibd.end);
        ibd = segment();
        assertFalse(ibd.merge(new Tract(PAIR, 5010, 5050, 1), gapWithMismatchEvery(5)));
        assertEquals(9, ibd.end);
    }

    @Test
    public void mergeRefusesOtherPeople() {
        int[] hap = new int[60];
        // The people sets differ, so merge returns false before it reads any allele.
        assertFalse(segment().merge(new Tract(Set.of(0, -2), 12, 50, 1), tree(false, hap, hap)));
    }

    @Test
    public void missingAgreesOnlyInGenotypeMode() {
        int[] first = new int[60];
        int[] second = new int[60];
        for (int m = 10; m < 30; m++) {
            second[m] = 2;
        }
        // In genotype mode a 2 on either side never counts as a mismatch, so the 20 gap markers
        // give 0 mismatches and upperTail returns 1.0.
        assertTrue(segment().merge(new Tract(PAIR, 30, 50, 1), tree(true, first, second)));
        // In haplotype mode the same pairs go through Tractatus.isHaplotypeConsistent, and the
        // test expects that 0 against 2 makes the gap fail.
        assertFalse(segment().merge(new Tract(PAIR, 30, 50, 1), tree(false, first, second)));
    }
}
