package app.pnu;

/**
 * Something stored per parcel (PNU) by PnuObjectDatabase.
 */
public abstract class PnuObject {
    public String pnu;
}
