package app.media;

public interface TokenList {
    /**
     * @param token a comma separated list; spaces in it are ignored
     * @return true if the value is empty or equals one of the list's entries, false otherwise.
     */
    boolean contains(String token);

    /**
     * @return token list in String
     */
    String getValue();

    @Override
    String toString();

    /**
     * CommaTokenList answers with a new instance holding the same value.
     */
    TokenList copy();
}
