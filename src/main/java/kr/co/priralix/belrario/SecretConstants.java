/*
 * Holds strings read from SecureConstants in static fields. initSecrets calls
 * SecureConstants.loadNativeLibrary, reads a base string and thirty numbered strings, then copies
 * fourteen of them into named fields that the screens read. Every field is null until initSecrets
 * runs, so it must be called before any of them is read.
 */
package kr.co.priralix.belrario;

/**
 * 보안 상수 관리 클래스
 *
 * SecureConstants에서 읽어 온 문자열을 보관합니다.
 */
public abstract class SecretConstants {

    /**
     * Slot n is filled by SecureConstants.getDecodedString(n), so the number in each field name
     * matches its argument.
     */
    public static String secret1;
    public static String secret2;
    public static String secret3;
    public static String secret4;
    public static String secret5;
    public static String secret6;
    public static String secret7;
    public static String secret8;
    public static String secret9;
    public static String secret10;
    public static String secret11;
    public static String secret12;
    public static String secret13;
    public static String secret14;
    public static String secret15;
    public static String secret16;
    public static String secret17;
    public static String secret18;
    public static String secret19;
    public static String secret20;
    public static String secret21;
    public static String secret22;
    public static String secret23;
    public static String secret24;
    public static String secret25;
    public static String secret26;
    public static String secret27;
    public static String secret28;
    public static String secret29;
    public static String secret30;

    /**
     * Filled from SecureConstants.getBaseString, separately from the numbered slots.
     */
    public static String primarySecret;

    /**
     * The URLs that the screens read by name. Each stands in one of the slots that nothing else reads
     * (the real slot of each is hidden, so this mapping is a choice; stubs/settings.properties follows
     * it). Slots 28, 29 and 30 are for the list, info and search pages.
     */
    public static String infoUrl;
    /**
     * Each named field holds a copy of one numbered slot's reference, made at the end of
     * initSecrets; changing that slot afterwards does not change the named field.
     */
    public static String LAND_MAP_URL;
    public static String regionUrl;
    public static String landSearchUrl;
    public static String landPageUrl;
    public static String hitUrl;
    public static String SEARCH_TRANSACTIONS_URL;
    public static String landSaleUrl;
    public static String poiPageUrl;
    public static String HELP_URL;
    public static String CHAT_ROOM_URL;
    public static String myPageUrl;
    public static String deleteAccountUrl;
    public static String qrLoginUrl;

    /**
     * 초기화 메서드
     */
    public static void initSecrets() {
        // Runs before any string is read from SecureConstants.
        SecureConstants.loadNativeLibrary();

        primarySecret = SecureConstants.getBaseString();

        // Slots are read out of numeric order, but each of 1 to 30 is assigned exactly once.
        secret1 = SecureConstants.getDecodedString(1);
        secret2 = SecureConstants.getDecodedString(2);
        secret6 = SecureConstants.getDecodedString(6);
        secret7 = SecureConstants.getDecodedString(7);
        secret8 = SecureConstants.getDecodedString(8);
        secret9 = SecureConstants.getDecodedString(9);
        secret10 = SecureConstants.getDecodedString(10);
        secret11 = SecureConstants.getDecodedString(11);
        secret12 = SecureConstants.getDecodedString(12);
        secret13 = SecureConstants.getDecodedString(13);
        secret5 = SecureConstants.getDecodedString(5);
        secret3 = SecureConstants.getDecodedString(3);
        secret4 = SecureConstants.getDecodedString(4);
        secret14 = SecureConstants.getDecodedString(14);
        secret15 = SecureConstants.getDecodedString(15);
        secret16 = SecureConstants.getDecodedString(16);
        secret17 = SecureConstants.getDecodedString(17);
        secret18 = SecureConstants.getDecodedString(18);
        secret19 = SecureConstants.getDecodedString(19);
        secret20 = SecureConstants.getDecodedString(20);
        secret21 = SecureConstants.getDecodedString(21);
        secret22 = SecureConstants.getDecodedString(22);
        secret23 = SecureConstants.getDecodedString(23);
        secret24 = SecureConstants.getDecodedString(24);
        secret25 = SecureConstants.getDecodedString(25);
        secret30 = SecureConstants.getDecodedString(30);
        secret26 = SecureConstants.getDecodedString(26);
        secret27 = SecureConstants.getDecodedString(27);
        secret28 = SecureConstants.getDecodedString(28);
        secret29 = SecureConstants.getDecodedString(29);

        // These copies come after all slots are read, because each takes its slot's value at that
        // moment; moved earlier, they would stay null. Slots 1 to 6, 9, 12, 14, 19 to 21, 24 and
        // 28 to 30 get no named copy.
        infoUrl = secret7;
        LAND_MAP_URL = secret8;
        regionUrl = secret10;
        landSearchUrl = secret11;
        landPageUrl = secret13;
        hitUrl = secret15;
        SEARCH_TRANSACTIONS_URL = secret16;
        landSaleUrl = secret17;
        poiPageUrl = secret18;
        HELP_URL = secret22;
        CHAT_ROOM_URL = secret23;
        myPageUrl = secret25;
        deleteAccountUrl = secret26;
        qrLoginUrl = secret27;
    }
}
