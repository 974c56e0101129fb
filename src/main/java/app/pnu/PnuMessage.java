package app.pnu;

/**
 * A message kept for a parcel; PnuObjectDatabase stores it as type 1.
 */
public class PnuMessage extends PnuObject {
}
