package structures;

import java.util.Set;

/**
 * A run of markers, begin to end inclusive, that the people (haplotype terminators) share.
 */
public class Tract implements Comparable<Tract> {
    public Set<Integer> people;
    public int begin;
    public int end;
    private final int id;

    public Tract(Set<Integer> people, int begin, int end, int id) {
        this.people = people;
        this.begin = begin;
        this.end = end;
        this.id = id;
    }

    @Override
    public int compareTo(Tract other) {
        return begin != other.begin ? Integer.compare(begin, other.begin) : Integer.compare(end, other.end);
    }
}
