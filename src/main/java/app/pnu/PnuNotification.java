package app.pnu;

/**
 * A notification kept for a parcel; PnuObjectDatabase stores it as type 2.
 */
public class PnuNotification extends PnuObject {
}
