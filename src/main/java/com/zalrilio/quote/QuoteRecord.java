/*
 * Holds one quote's text fields, built either from a pipe-separated line or from explicit values;
 * only description and price can change afterwards.
 */
package com.zalrilio.quote;

import java.util.StringTokenizer;

public class QuoteRecord {

    private String market;
    private String description;
    /**
     * These defaults of flag "", time 0 and rank -1 remain when the parsed line has no token for
     * them.
     */
    private String flag = "";
    private long time = 0;
    private int rank = -1;
    private String symbol;
    private String name;
    private String price;

    public QuoteRecord(final String fields) {
        parseFields(fields);
    }

    public QuoteRecord(String symbol, int rank, String name, String market, long time, String description, String price, char flag) {
        this.symbol = symbol;
        this.name = name;
        this.market = market;
        this.description = description;
        this.price = price;
        // The char flag is kept as a one-character string, the same form the parser stores.
        this.flag = String.valueOf(flag);
        this.time = time;
        this.rank = rank;
    }

    /**
     * Token positions are 0 symbol, 1 name, 2 market, 3 description, 4 price, 6 flag, 7 time and 8
     * rank; token 5 and any past 8 are ignored. StringTokenizer treats consecutive pipes as one
     * separator, so an empty field moves every later token down one position.
     */
    private void parseFields(final String fields) {
        final StringTokenizer st = new StringTokenizer(fields, "|");
        int i = 0;
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            switch (i) {
                case 0: {
                    symbol = token;
                    break;
                }
                case 1: {
                    name = token;
                    break;
                }
                case 2: {
                    market = token;
                    break;
                }
                case 3: {
                    description = token;
                    break;
                }
                case 4: {
                    price = token;
                    break;
                }
                case 6: {
                    flag = token;
                    break;
                }
                case 7: {
                    // Example: "AAA|Alpha|M1|desc|10.5|x|B|1000|3" gives price "10.5", flag "B",
                    // time 1000 and rank 3, and "x" is dropped; a non-numeric time or rank throws
                    // NumberFormatException.
                    time = Long.parseLong(token);
                    break;
                }
                case 8: {
                    rank = Integer.parseInt(token);
                    break;
                }
            }
            ++i;
        }
    }

    public String getMarket() {
        return market;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getFlag() {
        return flag;
    }

    public String getPrice() {
        return price;
    }

    public int getRank() {
        return rank;
    }

    public String getSymbol() {
        return symbol;
    }

    public long getTime() {
        return time;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(String price) {
        this.price = price;
    }

}
