/*
 * Declares symbol entries such as EURUSD and USDJPY as NamedItem objects, each with a numeric id,
 * a code string repeated as the last argument, and four numbers passed through unchanged. Most are
 * kept in public constants; the entries inside static blocks are constructed but their references
 * are not kept here, so anything they contribute depends on the NamedItem constructor. Static
 * fields and blocks run in source order when the class is first initialised.
 */
package com.zalrilio.trade;

public class FxSymbols {
    /**
     * The three numbers after the code are 2, 1, 0 in every entry of this class; only the one
     * before the repeated code varies, between 0 and 4.
     */
    public static final NamedItem eurUsd = new NamedItem(7, "EURUSD", 2, 1, 0, 4, "EURUSD");    
    public static final NamedItem usdJpy = new NamedItem(8, "USDJPY",2,  1,  0, 2, "USDJPY");
    public static final NamedItem gbpUsd = new NamedItem(9, "GBPUSD",2,  1,  0, 4, "GBPUSD");    
    public static final NamedItem usdChf = new NamedItem(10, "USDCHF",2,  1,  0, 4, "USDCHF");    
    public static final NamedItem audUsd = new NamedItem(11, "AUDUSD",2,  1,  0, 4, "AUDUSD");    
    public static final NamedItem usdCad = new NamedItem(12, "USDCAD",2,  1,  0, 4, "USDCAD");    
    public static final NamedItem nzdUsd = new NamedItem(13, "NZDUSD", 2, 1, 0, 4, "NZDUSD");
    public static final NamedItem eurJpy = new NamedItem(15, "EURJPY",2,  1,  0, 2, "EURJPY");
    public static final NamedItem gbpJpy = new NamedItem(16, "GBPJPY",2,  1,  0, 2, "GBPJPY");  
    public static final NamedItem chfJpy = new NamedItem(17, "CHFJPY",2,  1,  0, 2, "CHFJPY");    
    public static final NamedItem audJpy = new NamedItem(18, "AUDJPY",2,  1,  0, 2, "AUDJPY");    
    public static final NamedItem cadJpy = new NamedItem(19, "CADJPY",2,  1,  0, 2, "CADJPY");    
    public static final NamedItem eurGbp = new NamedItem(20, "EURGBP",2,  1,  0, 4, "EURGBP");  
    public static final NamedItem eurChf = new NamedItem(21, "EURCHF",2,  1,  0, 4, "EURCHF");   
    public static final NamedItem gbpChf = new NamedItem(22, "GBPCHF",2,  1,  0, 4, "GBPCHF");   
    public static final NamedItem eurCad = new NamedItem(23, "EURCAD",2,  1,  0, 4, "EURCAD");    
    public static final NamedItem eurAud = new NamedItem(24, "EURAUD",2,  1,  0, 4, "EURAUD");    
    public static final NamedItem audCad = new NamedItem(25, "AUDCAD",2,  1,  0, 4, "AUDCAD");    

    static {
        // Id 26 is built between audCad and nzdJpy in initialisation order but has no field, so no
        // code can reach it through FxSymbols.
        new NamedItem(26, "AUDNZD",2,  1,  0, 4, "AUDNZD");
    }

    public static final NamedItem nzdJpy = new NamedItem(27, "NZDJPY",2,  1,  0, 2, "NZDJPY");    
    
    /**
     * Ids are not contiguous: 14, 28, 29, 36 to 39, 43 and 47 to 49 have no entry in this class.
     */
    public static final NamedItem usdCny = new NamedItem(30, "USDCNY",2,  1,  0, 4, "USDCNY"); 
    public static final NamedItem usdTwd = new NamedItem(31, "USDTWD",2,  1,  0, 3, "USDTWD");
    public static final NamedItem usdHkd = new NamedItem(32, "USDHKD",2,  1,  0, 4, "USDHKD");
    public static final NamedItem usdIdr = new NamedItem(33, "USDIDR",2,  1,  0, 1, "USDIDR");

    static {
        new NamedItem(34, "USDKRW",2,  1,  0, 2, "USDKRW");
        new NamedItem(35, "USDINR",2,  1,  0, 3, "USDINR");
    }
    
    public static final NamedItem gbpTwd = new NamedItem(40, "GBPTWD",2,  1,  0, 3, "GBPTWD");
    public static final NamedItem eurTwd = new NamedItem(41, "EURTWD",2,  1,  0, 3, "EURTWD");    
    public static final NamedItem twdJpy = new NamedItem(42, "TWDJPY",2,  1,  0, 4, "TWDJPY");
    
    public static final NamedItem gbpHkd = new NamedItem(44, "GBPHKD",2, 1, 0, 3, "GBPHKD");
    public static final NamedItem eurHkd = new NamedItem(45, "EURHKD",2, 1, 0, 3, "EURHKD");  
    public static final NamedItem hkdJpy = new NamedItem(46, "HKDJPY",2, 1, 0, 3, "HKDJPY");
    
    static {
        // These codes do not follow the six-letter pair pattern of the fields above; XAUTWD is the
        // only entry whose varying argument is 0.
        new NamedItem(50, "LLG",2, 1, 0, 1, "LLG");
        new NamedItem(51, "LLS",2, 1, 0, 2, "LLS");
        new NamedItem(52, "LCGG",2, 1, 0, 2, "LCGG");
        new NamedItem(53, "LCGO",2, 1, 0, 1, "LCGO");
        new NamedItem(54, "XAUTWD",2, 1, 0, 0, "XAUTWD");
    }
}
