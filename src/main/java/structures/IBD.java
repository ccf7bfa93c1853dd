package structures;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import main.Tractatus;
import suffixtree.SuffixTree;

/**
 * A segment identical by descent: tracts of the same people joined across the markers between
 * them.
 */
public class IBD {
    public int begin;
    public int end;
    private final int id;
    private Set<Integer> people;

    public IBD(int id) {
        this.id = id;
    }

    public void addTract(Tract tract) {
        if (people == null) {
            begin = tract.begin;
            end = tract.end;
            people = tract.people;
        } else {
            end = Math.max(end, tract.end);
        }
    }

    /**
     * Adds the tract when it has the same people and the mismatches on the markers between this
     * segment's end and the tract's begin are likely enough under the error rate.
     */
    public boolean merge(Tract tract, SuffixTree tree) {
        if (!tract.people.equals(people)) {
            return false;
        }
        List<Integer> members = members();
        int[] first = tree.original_haps.get(members.get(0));
        int mismatches = 0;
        for (int marker = end + 1; marker < tract.begin; marker++) {
            for (int i = 1; i < members.size(); i++) {
                int a = first[marker];
                int b = tree.original_haps.get(members.get(i))[marker];
                if (tree.genotype ? a != b && a != 2 && b != 2 : !Tractatus.isHaplotypeConsistent(a, b)) {
                    mismatches++;
                }
            }
        }
        int n = Math.max(0, tract.begin - end - 1) * (members.size() - 1);
        if (upperTail(n, mismatches, Tractatus.error_rate) < Tractatus.min_pvalue) {
            return false;
        }
        addTract(tract);
        return true;
    }

    /**
     * P(X >= k) for X ~ Binomial(n, p), summed in log space.
     */
    private static double upperTail(int n, int k, double p) {
        if (k == 0) {
            return 1.0;
        }
        double log_term = k * Math.log(p) + (n - k) * Math.log1p(-p);
        for (int i = 1; i <= k; i++) {
            log_term += Math.log((double) (n - k + i) / i);
        }
        double log_sum = log_term;
        for (int j = k; j < n; j++) {
            log_term += Math.log((double) (n - j) / (j + 1)) + Math.log(p) - Math.log1p(-p);
            log_sum = Math.max(log_sum, log_term) + Math.log1p(Math.exp(-Math.abs(log_sum - log_term)));
        }
        return Math.exp(log_sum);
    }

    /** Haplotype indices (individuals in genotype mode), sorted. */
    private List<Integer> members() {
        return people.stream().map(terminator -> -terminator).sorted().collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return id + "\t" + begin + "\t" + end + "\t"
                + members().stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
