/*
 * Runs Tractatus end to end on PED files made from seeded random allele arrays and checks the
 * segments it prints. It also checks the suffix tree string and the naive tract count on small
 * hand-made inputs. Each PED test builds arrays with randomHaps, plants a shared stretch with
 * copyMarkers10To140, writes the file with ped into the rule's temporary folder, and reads main's
 * standard output back through capture.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TractatusTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private interface Job {
        void run() throws IOException;
    }

    /** What the job prints on System.out, or on System.err when err is set. */
    private static String capture(boolean err, Job job) throws IOException {
        PrintStream out = System.out;
        PrintStream errors = System.err;
        // Only the chosen stream is redirected into this buffer, so the other one keeps printing
        // normally while the job runs.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        if (err) {
            System.setErr(new PrintStream(captured));
        } else {
            System.setOut(new PrintStream(captured));
        }
        try {
            job.run();
        } finally {
            System.setOut(out);
            System.setErr(errors);
        }
        return captured.toString();
    }

    private static String runMain(String ped, String mode) throws IOException {
        new Tractatus().setHap(new ArrayList<>(), new ArrayList<>());
        // main gets the PED path, the mode and 0.1 as its three arguments.
        return capture(false, () -> Tractatus.main(new String[] {ped, mode, "0.1"}));
    }

    /** Random 0/1 haplotypes of 160 markers; the first is all 0, so its alleles are the references. */
    private static List<int[]> randomHaps(int count) {
        // A fixed seed makes every call return the same arrays, so a test can rebuild its input
        // and get identical haplotypes.
        Random random = new Random(7);
        List<int[]> haps = new ArrayList<>();
        for (int h = 0; h < count; h++) {
            int[] hap = new int[160];
            // The h > 0 guard skips the fill for h = 0, leaving that array all 0.
            for (int m = 0; h > 0 && m < hap.length; m++) {
                hap[m] = random.nextInt(2);
            }
            haps.add(hap);
        }
        return haps;
    }

    private static void copyMarkers10To140(List<int[]> haps, int from, int to) {
        // 131 markers starting at index 10 cover markers 10 through 140 inclusive, which is the
        // range assertOneSegment expects.
        System.arraycopy(haps.get(from), 10, haps.get(to), 10, 131);
    }

    /**
     * Phased: individual i holds haplotypes 2i and 2i+1. Else individual i holds haplotype i on
     * both sides, a 2 written as a heterozygous marker.
     */
    private String ped(List<int[]> haps, boolean phased) throws IOException {
        StringBuilder ped = new StringBuilder();
        // In phased mode an odd number of haplotypes drops the last one, because the loop runs
        // haps.size() / 2 times.
        for (int i = 0; i < (phased ? haps.size() / 2 : haps.size()); i++) {
            int[] first = haps.get(phased ? 2 * i : i);
            int[] second = phased ? haps.get(2 * i + 1) : first;
            ped.append("F I").append(i).append(" 0 0 1 -9");
            for (int m = 0; m < first.length; m++) {
                // Allele 0 is written as A A, allele 1 as G G, and 2 as G A. For example, first[m]
                // = 2 picks 'G' from "AGG" and second[m] = 2 picks 'A' from "AGA", giving a
                // heterozygous marker.
                ped.append(' ').append("AGG".charAt(first[m])).append(' ').append("AGA".charAt(second[m]));
            }
            ped.append('\n');
        }
        File file = folder.newFile();
        Files.writeString(file.toPath(), ped);
        return file.getPath();
    }

    private static void assertOneSegment(String people, String output) {
        // The fields are id, begin, end and comma-joined members, the layout IBD.toString uses.
        // The begin and end may each miss 10 and 140 by up to 5 markers.
        String[] lines = output.split("\n");
        assertEquals(output, 1, lines.length);
        String[] fields = lines[0].split("\t");
        assertEquals(output, people, fields[3]);
        assertTrue(output, Math.abs(Integer.parseInt(fields[1]) - 10) <= 5);
        assertTrue(output, Math.abs(Integer.parseInt(fields[2]) - 140) <= 5);
    }

    @Test
    public void phasedFindsCopiedHaplotypeAcrossFlippedAllele() throws IOException {
        List<int[]> haps = randomHaps(20);
        // Haplotypes 6 and 15 belong to individuals 3 and 7, so the planted stretch links two
        // different people.
        copyMarkers10To140(haps, 6, 15);
        assertOneSegment("6,15", runMain(ped(haps, true), "haplotype"));
        // Flipping one allele in the middle of the copy must not split the result into two
        // segments.
        haps.get(15)[75] ^= 1;
        assertOneSegment("6,15", runMain(ped(haps, true), "haplotype"));
        // The first line holds only one allele of marker 0, so that allele becomes its reference.
        Path first_allele_missing = Path.of(ped(haps, true));
        Files.writeString(first_allele_missing, Files.readString(first_allele_missing).replaceFirst("-9 A ", "-9 0 "));
        assertOneSegment("6,15", runMain(first_allele_missing.toString(), "haplotype"));
    }

    @Test
    public void genotypeFindsIndividualsAlikeAcrossHeterozygousMarker() throws IOException {
        List<int[]> individuals = randomHaps(10);
        copyMarkers10To140(individuals, 3, 7);
        // In genotype mode the copied individual is made heterozygous at marker 75 while the other
        // stays homozygous there.
        individuals.get(7)[75] = 2;
        assertOneSegment("3,7", runMain(ped(individuals, false), "genotype"));
        // Markers skipped by both still count toward the segment's end.
        for (int m = 130; m < 140; m++) {
            individuals.get(3)[m] = individuals.get(7)[m] = 2;
        }
        assertOneSegment("3,7", runMain(ped(individuals, false), "genotype"));
    }

    @Test
    public void goOnCallersDataPrintsWhatMainPrints() throws IOException {
        List<int[]> haps = randomHaps(20);
        copyMarkers10To140(haps, 6, 15);
        String printed_by_main = runMain(ped(haps, true), "haplotype");
        List<int[]> encoded = new ArrayList<>();
        for (int[] hap : haps) {
            int[] symbols = new int[hap.length];
            for (int m = 0; m < hap.length; m++) {
                // Marker m maps allele 0 to 2m+1 and allele 1 to 2m+2. For example, m = 3 with
                // allele 1 gives 8. Every symbol is at least 1, so none collides with the
                // terminators -h of the suffix tree text.
                symbols[m] = 1 + 2 * m + hap[m];
            }
            encoded.add(symbols);
        }
        Tractatus tractatus = new Tractatus();
        tractatus.setHap(encoded, haps);
        // A non-empty output keeps the equality check below from passing trivially.
        assertFalse(printed_by_main.isEmpty());
        assertEquals(printed_by_main, capture(false, () -> tractatus.go(false)));
    }

    @Test
    public void suffixTreeStringShowsSharedPrefix() throws IOException {
        Tractatus tractatus = new Tractatus();
        // The joined text is 1 3 5 0 1 3 6 -1 2 3 5 -2. The suffixes starting at 0 and 4 share 1 3
        // and then part at 5 or 6, and each leaf edge stops at its own terminator.
        tractatus.setHap(List.of(new int[] {1, 3, 5}, new int[] {1, 3, 6}, new int[] {2, 3, 5}),
                List.of(new int[] {0, 0, 0}, new int[] {0, 0, 1}, new int[] {1, 0, 0}));
        tractatus.go(false);
        String shown = tractatus.getSuffixTreeString();
        assertTrue(shown, shown.contains("1 3\n  5 0\n  6 -1\n"));
    }

    @Test
    public void doNaiveCountsOneLongConsistentPair() throws IOException {
        int[][] haps = new int[3][60];
        // Haplotype 1 equals haplotype 0 only on markers 10 to 39 and is its complement elsewhere.
        // Haplotype 2 (0,0,1,1,...) agrees with either of the others on runs of at most two
        // markers, so only the pair 0 and 1 shares a long run.
        for (int k = 0; k < 60; k++) {
            haps[0][k] = k % 2;
            haps[1][k] = k >= 10 && k < 40 ? k % 2 : 1 - k % 2;
            haps[2][k] = k / 2 % 2;
        }
        Tractatus tractatus = new Tractatus();
        tractatus.setHap(new ArrayList<>(), List.of(haps));
        assertEquals("Total number of naive tracts is 1", capture(true, tractatus::doNaive).trim());
    }
}
