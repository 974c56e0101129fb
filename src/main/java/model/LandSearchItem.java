package model;

/**
 * One lot found by the land search: its lot number, address and PNU.
 */
public class LandSearchItem {
    public String jibun;
    public String address;
    public String pnu;
}
