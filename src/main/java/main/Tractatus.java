/*
 * Finds haplotype stretches shared by two or more samples in a PED file and prints merged IBD
 * segments. One of the populate methods fills static lists with either two phased haplotypes per
 * line or one genotype-derived sequence per line, and each sequence is encoded as marker-specific
 * symbols with missing markers dropped. go then builds a generalized suffix tree and labels each
 * edge with the terminal symbols below it. It walks the tree to emit tracts of at least 15 symbols
 * shared by at least two terminals, then sorts them and greedily merges nearby ones into IBD
 * segments, printing those spanning at least 80 marker positions. The tree sits in a static field,
 * so populateDataStructures must run before getTractParts, which is the order go uses.
 */
package main;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import structures.IBD;
import structures.Tract;

import suffixtree.Edge;
import suffixtree.GST;
import suffixtree.Node;

/**
 * Tracts detection
 */
public class Tractatus {
    
    
    /**
     * Encoded sequences fed to the suffix tree, kept in the same order as original_haps and built
     * by encodeHaplotype.
     */
    private static List<int[]> haps = new ArrayList<>();
    /**
     * Per-marker codes: 0 is the reference allele, 1 the other allele, and 2 is missing, or
     * heterozygous in genotype mode. go takes the marker count from the first entry, so at least
     * one line must have been read.
     */
    private static List<int[]> original_haps = new ArrayList<>();
    public static double error_rate = 0.1;
    /**
     * Minimum path length, in symbols, for a suffix-tree path to become a tract; isMaximal checks
     * it.
     */
    private static int min_shared_tract_length = 15 ;
    /**
     * A segment is printed only when its end minus its begin reaches this many marker positions.
     */
    private static int min_ibd_length = 80;
    /**
     * Static, so every instance method reads the tree built by the latest go call.
     */
    private static  GST tree;
    private int tractId = 0;
    private int ibdId = 0;
    /**
     * An IBD is a merge candidate while its end plus this gap exceeds a tract's begin.
     */
    private int max_distance_between_subtracts = 100;
    public static double min_pvalue = 0.000000001f;
    
    /**
     * Expects the PED path, a mode word and an error rate. Mode "genotype" reads one unphased
     * sequence per line, and any other word reads two phased haplotypes per line. error_rate is
     * assigned after the data are loaded but before go runs.
     */
    public static void main(String[] args) throws IOException {
        String ped_file = args[0] ;
      
        System.err.println("populating haplotype data structure...");
        if (args[1].equals("genotype")) {
            populateHapsGenotype(ped_file);
        } else {
            populateHaps(ped_file);
        }
       
        Tractatus tractatus = new Tractatus() ;
        System.err.println("tractatus... GO!");
        error_rate = Double.parseDouble(args[2]);
        if (args[1].equals("genotype")){
            tractatus.go(true);
        } else {
            tractatus.go(false);
        }
        
    }
    
    
    
    /**
     * Builds one sequence per line. A marker's reference is allele_1 from the first line where
     * both alleles are present. A homozygous call matching it gives 0, another homozygous call
     * gives 1, and a missing or heterozygous call gives 2; with reference 'A', "A A" gives 0, "G
     * G" gives 1 and "A G" gives 2.
     */
    private static void populateHapsGenotype(String ped_file) throws IOException {
        Map<Integer,Character> zero_alleles = new HashMap<>();
        
        BufferedReader br = new BufferedReader(new FileReader(ped_file)) ;
        String line = br.readLine() ;
        String[] parts = line.split("\\s+") ;
        
        // The marker count comes from the first line only: after six leading fields each marker
        // takes two columns, so 106 fields give 50 markers. Every later line is expected to have
        // the same column count.
        int num_alleles = (parts.length - 6) / 2 ;
        br.close();
        
        // The file is reopened so the first line is read again, this time as data.
        br = new BufferedReader(new FileReader(ped_file)) ;
        
        line = null ; 
        while((line = br.readLine()) != null) {
            int[] hap1 = new int[ num_alleles ] ;
            parts = line.split("\\s+") ;
            char allele_1, allele_2 ;
            int allele_no ;
                    
            for(int i = 6 ; i < parts.length ; i += 2 ) {
                allele_no = (i - 6) / 2;
                allele_1 = parts[i].charAt(0); 
                allele_2 = parts[i+1].charAt(0); 
                if (!zero_alleles.containsKey(allele_no)) {
                    if (allele_1 != '0' && allele_2 != '0') {
                        zero_alleles.put(allele_no, allele_1);
                    }
                }
             
                if (allele_1 == '0' || allele_2 == '0') {
                    hap1[allele_no] = 2;
                } else if (allele_1 == allele_2 ) {
                    if (zero_alleles.get(allele_no) == allele_1){
                        hap1[allele_no] = 0;
                    } else {
                        hap1[allele_no] = 1;
                    }
                } else {
                    hap1[allele_no] = 2;
                }
            }
            
            original_haps.add(hap1);
            haps.add(encodeHaplotype(hap1));
        }
        
        br.close();
        
        
    }
    
    /**
     * The genotype flag is passed to the suffix tree unchanged. IBDs are filtered by length only
     * when printing, so shorter ones can still absorb tracts during merging.
     */
    public void go(boolean genotype) {
        System.err.println("constructing tree...");   
        tree = new GST(haps,original_haps,original_haps.get(0).length, genotype);                
        System.err.println("populating post tree construction structures");  
        populateDataStructures();
        System.err.println("sorting tracts...");       
        List<Tract> tracts_sorted_by_position = getTractParts(tree) ;
        Collections.sort(tracts_sorted_by_position);
        System.err.println("computing IBD...");
        List<IBD> ibd = computeIBD(tracts_sorted_by_position);
          
        for (IBD ibd_tract: ibd) {
            if (ibd_tract.end - ibd_tract.begin >= min_ibd_length) {
                System.out.println(ibd_tract.toString());
            }
        }
        
    }
    
    /**
     * Tracts arrive in Tract's sort order, and each is either merged into an existing IBD or
     * starts a new one. The used set skips any tract that compares equal to one already handled.
     */
    private List<IBD> computeIBD(List<Tract> tracts_sorted_by_position) {
        List<IBD> ibds = new ArrayList<>();
        Set<Tract> used = new HashSet<>();
        for (int i = 0 ; i < tracts_sorted_by_position.size(); i++){
            Tract tract = tracts_sorted_by_position.get(i) ;
            if (!used.contains(tract)) {
                mergeWithNeighborhoodPrevious(ibds, tract);
                used.add(tract);
            } 
        }
        
        return ibds;
    }
    
   
    
    /**
     * Scans IBDs from newest to oldest and stops at the first one whose end plus the gap does not
     * pass the tract's begin. With gap 100, an IBD ending at 200 is tried for a tract beginning at
     * 250 (300 > 250) but not for one beginning at 300. The first IBD whose merge accepts the
     * tract takes it; if none does, a new IBD with the next id holds the tract alone.
     */
    private void mergeWithNeighborhoodPrevious(List<IBD> ibds, Tract tract) {
        boolean merged = false;
        for (int i = ibds.size() - 1 ; i >= 0 ; i--) {
            if (ibds.get(i).end + this.max_distance_between_subtracts > tract.begin) {
                if (ibds.get(i).merge(tract, tree.getSuffixTree())) {
                    merged = true;
                    break;
                }    
            } else {
                break;
            }           
        }
        if (!merged) {
            IBD ibd = new IBD(ibdId++);
            ibd.addTract(tract);
            ibds.add(ibd);
        }
   }    
   
             
    /**
     * Fills edge_to_terminal, which getTractParts reads for every edge it visits. On a node's
     * first peek its children are pushed above it and it is marked seen. It is therefore peeked
     * again only after every child has finished, and then its parent edge receives the union of
     * its child edges' sets.
     */
    private void populateDataStructures() {
        
        LinkedList<Node> stack = new LinkedList<Node>() ;
        Node current = null ;
        
        stack.add(tree.getSuffixTree().getRoot());
        Set<Node> seen = new HashSet<>(); 
                
        // post-order walk: each edge collects the terminals reachable below it
        while (!stack.isEmpty()){
            current = stack.peek();
            Integer keyIt = null;
            if (!tree.getSuffixTree().getEdges(current).isEmpty()) {
                if (seen.contains(current)) {
                    stack.pop();
                    tree.getSuffixTree().edge_to_terminal.put(current.parentEdge, new HashSet<>());
                    for (Edge edge : tree.getSuffixTree().getEdges(current)) {
                        tree.getSuffixTree().edge_to_terminal.get(current.parentEdge).addAll(tree.getSuffixTree().edge_to_terminal.get(edge));
                    }
                    
                } else {
                
                    // Walks the adjacency keys from first to last, pushing each child's end node.
                    do { 
                        if (keyIt == null) {
                            keyIt = tree.getSuffixTree().getAdjacencies(current).firstKey();
                        } else {
                            keyIt = tree.getSuffixTree().getAdjacencies(current).nextKey(keyIt);
                        }
                        stack.push(tree.getSuffixTree().getAdjacencies(current).get(keyIt).getEnd());
                    } while (keyIt != tree.getSuffixTree().getAdjacencies(current).lastKey());
                }
            } else {
                    // A leaf's parent edge gets a one-element set holding the text symbol at the
                    // edge's end index, which is the terminal that ends that suffix.
                    tree.getSuffixTree().edge_to_terminal.put(current.parentEdge, new HashSet<>());
                    tree.getSuffixTree().edge_to_terminal.get(current.parentEdge).add(tree.getSuffixTree().getText()[current.parentEdge.getEndIndex()]);
                    stack.pop();
            }            
            seen.add(current);
        }
    }
    
    
    
    public void setHap(List<int[]> haps, List<int[]> original_haps) {
        Tractatus.haps = haps ;
        Tractatus.original_haps = original_haps;
    }
    /**
     * Emits candidate tracts through a depth-first walk of each root edge's subtree, taken in
     * sorted order. Every tract begins at the marker of its root edge's first symbol.
     * overlapping_tracts holds tracts still able to suppress a new candidate, and
     * position_to_expiration indexes them by end position.
     */
    private List<Tract> getTractParts(GST generalizedSuffixTree) {
        
        List<Tract> tracts = new ArrayList<>() ;
        
        Map<Integer,Set<Tract>> position_to_expiration = new HashMap<>();
        
        Set<Tract> overlapping_tracts = new HashSet<>();
        
        
        int num_nodes = 0 ;
        int num_internal = 0 ; 
        
        LinkedList<Edge> stack = new LinkedList<>() ;
        
        List<Edge> level_1_edges = new ArrayList<>();
        level_1_edges.addAll(tree.getSuffixTree().getEdges(generalizedSuffixTree.getSuffixTree().getRoot()));
  
        // Sorting the root edges fixes the order in which begin positions are visited, and expiry
        // of overlapping tracts depends on that order.
        Collections.sort(level_1_edges) ;
        
        
        
        for (Edge edge : level_1_edges) {
            // Path lengths restart for each root edge, with the root node at 0.
            Map<Node,Integer> node_to_length = new HashMap<>();
                        
            node_to_length.put(edge.getStart(),0);
            
            stack.add(edge);
            
            // symbol 1 + 2*position + allele maps back to the marker position
            int begin_position = (int) Math.floor((generalizedSuffixTree.getSuffixTree().getText()[edge.getBeginIndex()] + 1.0) / 2.0) - 1;
            
            // Tracts registered to expire at exactly this begin position leave the overlap set, so
            // they stop suppressing later candidates. Tracts registered at any other position
            // stay.
            if (position_to_expiration.containsKey(begin_position)) {
                
                for (Tract tract : position_to_expiration.get(begin_position)) {
                    overlapping_tracts.remove(tract);
                }
                position_to_expiration.remove(begin_position);
            }
            
            while (stack.size() > 0) {
                Edge popped = stack.pop();
                // Path length grows by the edge's span plus one; a root edge with span 4 gives its
                // end node length 5.
                node_to_length.put(popped.getEnd(), node_to_length.get(popped.getStart()) + popped.getSpan() + 1);
              
                if (isMaximal(node_to_length.get(popped.getEnd()),tree.getSuffixTree().edge_to_terminal.get(popped).size())){              
                    // The end is the marker of the path's last symbol, past any markers dropped along it.
                    int end_position = (int) Math.floor((generalizedSuffixTree.getSuffixTree().getText()[popped.getEndIndex()] + 1.0) / 2.0) - 1;
                    // A candidate is dropped when a tract still in the overlap set covers its
                    // range and all its terminals.
                    if (!containedWithinTract(tree.getSuffixTree().edge_to_terminal.get(popped),begin_position,end_position,overlapping_tracts)) {
                                          
                        // The end position is inclusive.
                        Tract tract = new Tract(tree.getSuffixTree().edge_to_terminal.get(popped), begin_position, end_position, tractId++) ;
                            
                        tracts.add(tract);
                        overlapping_tracts.add(tract);

                        // The tract is indexed by its end so it can later leave the overlap set
                        // when a root edge begins there.
                        if (!position_to_expiration.containsKey(end_position)) {
                            position_to_expiration.put(end_position,new HashSet<>());
                        }
                        position_to_expiration.get(end_position).add(tract);
                    }
                }
                // Counters feed only the statistics printed after the walk.
                Node endNode = popped.getEnd();
                if (!tree.getSuffixTree().getEdges(endNode).isEmpty()) {
                    num_internal++;
                }
                for (Edge adjacentEdge : tree.getSuffixTree().getEdges(endNode)) {
                    stack.push(adjacentEdge);
                    num_nodes++;
                }
            }        
       }
        
        System.err.println("Total number of nodes processed is "+num_nodes);
        System.err.println("Total number of internal nodes processed "+num_internal);
        
        return tracts ;

    }

    /**
     * Returns true as soon as any current tract contains the candidate.
     */
    private boolean containedWithinTract(Set<Integer> people, int begin, int end, Set<Tract> overlapping_tracts) {
        for (Tract tract: overlapping_tracts) {
            if (overlaps(tract, people, begin, end)){
                return true;
            }
        }
        return false;
    }

    /**
     * Containment means the candidate range lies inside the tract's inclusive range and every
     * member of people is in tract.people. A tract 10..50 with {3,5,8} contains 20..40 with {3,5},
     * but not 5..40, and not 20..40 with {3,9}.
     */
    private boolean overlaps(Tract tract, Set<Integer> people, int begin, int end) {
        if (begin < tract.begin || end > tract.end) { 
            return false ;
        }
        for (Integer person : people) {
            if (!tract.people.contains(person)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires at least min_shared_tract_length symbols and at least two terminals, so a path seen
     * in one sequence, or only 14 symbols long, is rejected.
     */
    private boolean isMaximal(int length, int num_descendents) {
        
        
        if (length < min_shared_tract_length) {
            return false ;
        }
        if ( num_descendents <= 1 ) {
            return false ;
        }

        
        
        return true;
    }

    /**
     * Reads two phased haplotypes per line, both coded against the same per-marker reference.
     */
    private static void populateHaps(String ped_file) throws IOException {
        
        Map<Integer,Character> zero_alleles = new HashMap<>();
        
        BufferedReader br = new BufferedReader(new FileReader(ped_file)) ;
        String line = br.readLine() ;
        String[] parts = line.split("\\s+") ;
        
        int num_alleles = (parts.length - 6) / 2 ;
        br.close();
        
        br = new BufferedReader(new FileReader(ped_file)) ;
        
        line = null ; 
        while((line = br.readLine()) != null) {
            int[] hap1 = new int[ num_alleles ] ;
            int[] hap2 = new int[ num_alleles ] ;
            parts = line.split("\\s+") ;
            char allele_1, allele_2 ;
            int allele_no ;
                    
            for(int i = 6 ; i < parts.length ; i += 2 ) {
                allele_no = (i - 6) / 2;
                allele_1 = parts[i].charAt(0); 
                allele_2 = parts[i+1].charAt(0); 
                // The first allele present on any line becomes the marker's reference, so a
                // present allele always has one to be compared with.
                if (!zero_alleles.containsKey(allele_no)) {
                    if (allele_1 != '0' || allele_2 != '0') {
                        zero_alleles.put(allele_no, allele_1 != '0' ? allele_1 : allele_2);
                    }
                }
             
                    
                // Each allele is coded on its own: missing gives 2, the reference gives 0 and any
                // other allele gives 1.
                if (allele_1 == '0') {
                    hap1[allele_no] = 2;
                } else if (zero_alleles.get(allele_no) == allele_1) {
                    hap1[allele_no] = 0;
                } else {
                    hap1[allele_no] = 1;
                }    
                if (allele_2 == '0') {
                    hap2[allele_no] = 2;
                } else if (zero_alleles.get(allele_no) == allele_2) {
                    hap2[allele_no] = 0;
                } else {
                    hap2[allele_no] = 1;
                }
            }
            
            // hap1 and hap2 are added next to each other, so line n's haplotypes sit at indices 2n
            // and 2n+1 in both lists.
            original_haps.add(hap1) ;
            original_haps.add(hap2) ;
            
            haps.add(encodeHaplotype(hap1)) ;
            haps.add(encodeHaplotype(hap2)) ;
        }
        
        br.close();
    }
    
    /**
     * Drops markers coded 2 and maps each remaining marker i with allele a to 1 + 2i + a, so a
     * symbol names both marker and allele and is never below 1. For example, [0,2,1] becomes
     * [1,6]. getTractParts decodes a position as floor((s+1)/2)-1, which gives 0 and 2 here.
     */
    private static int[] encodeHaplotype(int[] hap) {
        
        int numtwos = 0 ;
        for (int i = 0 ; i < hap.length ; i++){ 
            if (hap[i]==2) {
                numtwos++ ;
            }
        }
        
        int[] h = new int[ hap.length-numtwos ] ;
        int cnt=0 ; 
        for (int i = 0 ; i < hap.length ; i++) {
            if (hap[i]!=2) {
                h[cnt++] = 1 + (i*2 + hap[i]) ;
            }
        }
        
        return h ;
    }

    /**
     * Valid only after go has assigned the static tree.
     */
    public String getSuffixTreeString() {
        return tree.toString();
    }

    /**
     * Run-length threshold for the naive pairwise count, separate from min_shared_tract_length.
     */
    int MIN_TRACT_LENGTH = 25 ;
    /**
     * For every pair of sequences, counts runs of consecutive markers where both carry the same 0
     * or 1 code and the run is at least MIN_TRACT_LENGTH long. A mismatch at k=30 after a run
     * starting at 0 counts one run (30 ≥ 25), and the next run starts at 31. The check after the
     * loop counts a run that reaches the last marker.
     */
    private void naiveHaplotype(List<int[]> original_haps) {
        int tract = 0 ;
                
        for (int i = 0 ; i < original_haps.size() ; i++) {
            for (int j = i+1 ; j < original_haps.size() ; j++) {
                int tract_start = 0 ;
                
                for (int k = 0 ; k < original_haps.get(i).length ; k++) {
                    
                    if (!isHaplotypeConsistent(original_haps.get(i)[k],original_haps.get(j)[k])) {
                        if (k - tract_start >= MIN_TRACT_LENGTH) {
                            tract++ ;
                        }
                        tract_start = k + 1 ;
                    }  
                }
                if (original_haps.get(i).length - tract_start >= MIN_TRACT_LENGTH) {
                    tract++ ;
                }
            }
        }
        System.err.println("Total number of naive tracts is "+tract);
    }

    /**
     * A code of 2 never matches, even against another 2, so missing or heterozygous markers always
     * break a naive run.
     */
    public static boolean isHaplotypeConsistent(int h1, int h2) {
        if ( (h1 == 1 && h2 == 1) || (h1 == 0 && h2 == 0) ) {
            return true ;
        } 
        return false ;
    }

    /**
     * Uses whichever original_haps were loaded or set, without building the suffix tree.
     */
    public void doNaive() {
        naiveHaplotype(original_haps);
    }
}
