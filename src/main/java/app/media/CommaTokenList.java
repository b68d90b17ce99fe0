/*
 * Holds one fixed, non-null string and tests it against comma-separated lists, where an empty
 * string matches any list; equality and hashing follow the string alone.
 */
package app.media;

import java.util.regex.Pattern;

public class CommaTokenList implements TokenList {
    private static final Pattern spacePattern = Pattern.compile(" ");
    private static final Pattern commaPattern = Pattern.compile(",");

    /**
     * Never null because the constructor rejects null, so equals and hashCode can use it directly.
     */
    private final String value;

    public CommaTokenList(String value) {
        if (value == null)
            throw new IllegalArgumentException();

        this.value = value;
    }

    @Override
    public boolean contains(String token) {
        // An empty value matches anything; otherwise the spaces are stripped and
        // the comma separated entries are compared with the value.
        if ("".equals(this.value))
            return true;
        // The token must not be null. Spaces are removed before splitting, so for value "b" the
        // token "a, b" becomes "a,b", splits into "a" and "b", and matches.
        String cleanToken = spacePattern.matcher(token).replaceAll("");

        for (String t : commaPattern.split(cleanToken)) {
            if (this.value.equals(t))
                return true;
        }

        return false;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so an instance of a subclass is never equal to a
        // CommaTokenList even when the values match.
        if (o == null || CommaTokenList.class != o.getClass()) return false;
        CommaTokenList that = (CommaTokenList) o;
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }

    @Override
    public TokenList copy() {
        return new CommaTokenList(getValue());
    }
}
