/*
 * Turns a string written in a small backslash-command markup into a flat list of text and newline
 * nodes, each carrying the styles that enclose it. tokenize splits the characters into text spans,
 * command names, newlines and braces; parseLatex walks those tokens with a stack, pushing text,
 * commands and a marker for each '{', and on '}' attaches everything since the marker as children
 * of the command below it. Each text node then gathers its styles by following parent links
 * upward. parse falls back to parsePlain, which splits on newlines without styles, when the markup
 * is malformed.
 */
package app.media;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class LatexParser {

    /**
     * Sentinel pushed for each '{' and found again by identity; it is never added to the result.
     */
    private static TextNode GROUP_MARKER = new TextNode();

    /**
     * Token types are 0 text span, 1 command name, 2 newline, 3 '{' and 4 '}'; start and end form
     * a half-open char range in str and stay 0 for brace and newline tokens.
     */
    private static List<Token> tokenize(char[] str) throws LatexParseException {
        int i = 0;
        List<Token> tokens = new ArrayList<>();

        while (i < str.length) {
            if (str[i] == '\\') { //转义
                // An escaped backslash or brace becomes a one-character text token over the
                // escaped char, e.g. "\{" at index 0 yields text [1,2); a backslash as the very
                // last character fails the parse.
                if (i < str.length - 1) {
                    if (str[i+1] == '\\' || str[i+1] == '{' || str[i+1] == '}') {
                        tokens.add(new Token(0, i + 1, i + 2));
                        i += 2;
                        continue;
                    }
                } else {
                    throw new LatexParseException("backslash at end.");
                }

                i += 1;

                // 命令名延伸到 { 或 } 为止，去掉末尾空格
                boolean notBlank = false;
                int start = i;
                int end = i;
                int j = i;
                // Everything up to the brace, newlines and backslashes included, stays in the
                // name, and spaces count only when a non-space follows, e.g. "\textb {" ends just
                // after 'b', but a leading space stays and makes the name unknown.
                while (j < str.length && str[j] != '{' && str[j] != '}') {
                    if (str[j] != ' ') {
                        notBlank = true;
                    }
                    if (str[j] == ' ' && notBlank) {
                        j += 1;
                        continue;
                    }
                    j += 1;
                    end = j;
                }

                tokens.add(new Token(1, start, end));
                // i stops on the brace without consuming it, so the next loop iteration emits that
                // brace's token.
                i = j;
            } else if (str[i] == '{') {
                tokens.add(new Token(3, 0, 0));
                i += 1;
            } else if (str[i] == '}') {
                tokens.add(new Token(4, 0, 0));
                i += 1;
            } else if (str[i] == '\n') {
                tokens.add(new Token(2, 0, 0));
                i += 1;
            } else {
                // Plain text runs until the next special character, so each such token is at least
                // one character long.
                int j = i;
                while (j < str.length && str[j] != '\\' && str[j] != '{' && str[j] != '}' && str[j] != '\n') {
                    j += 1;
                }

                tokens.add(new Token(0, i, j));
                i = j;
            }
        }

        //清理花括号之间的空白文本
        for (int n = tokens.size() - 1; n >= 0; n--) {
            // Walking backwards keeps remove(n) from shifting tokens not yet visited; dropping
            // e.g. the space in "\textcolor{red} {hi}" stops it being pushed as a text node, which
            // would make the next group fail with "lack of function".
            Token token = tokens.get(n);

            if (token.type == 0) {
                boolean remove = true;
                for (int p = token.start; p < token.end; p++) {
                    if (str[p] != ' ') {
                        remove = false;
                        break;
                    }
                }

                // The first and last tokens are never removed because they lack a neighbour on one
                // side.
                if (remove && n > 0 && n < tokens.size() - 1
                        && (tokens.get(n - 1).type == 3 || tokens.get(n - 1).type == 4)
                        && (tokens.get(n + 1).type == 4 || tokens.get(n + 1).type == 3)) {
                    tokens.remove(n);
                }
            }
        }

        return tokens;
    }

    /**
     * Text nodes' indices skip each '\n', e.g. "ab\ncd" gives [0,2), a newline node, then [3,5);
     * String.split drops trailing empty strings, so trailing newlines produce no node.
     */
    private static List<TextNode> parsePlain(String ltxStr) {
        List<TextNode> result = new ArrayList<>();

        String[] arr = ltxStr.split("\n");
        // Only a string made entirely of newlines splits to nothing, e.g. "\n\n", and then yields
        // one newline node per character.
        if (arr.length == 0) {
            for (int i = 0; i < ltxStr.length(); i++) {
                TextNode textNode = new TextNode();
                textNode.newline = true;
                result.add(textNode);
            }
        } else {
            int i = 0;
            for (int p=0; p < arr.length; p++) {
                TextNode textNode = new TextNode();
                textNode.startIndex = i;
                i += arr[p].length();
                textNode.endIndex = i;
                textNode.style.styleType = 0;
                result.add(textNode);

                if (p != arr.length - 1) {
                    TextNode node = new TextNode();
                    node.newline = true;
                    result.add(node);
                }

                i++;
            }
        }

        return result;
    }

    /**
     * Malformed markup is logged and read again as plain text; for null or empty input parseLatex
     * returns null, which is passed straight through.
     */
    public static List<TextNode> parse(String str, boolean isLatex) {
        if (isLatex) {
            try {
                return parseLatex(str);
            } catch (LatexParseException ex) {
                Log.e("LatexStrParser", "parse latex failed", ex);
                return parsePlain(str);
            }
        }

        return parsePlain(str);
    }

    public static List<TextNode> parseLatex(String str) throws LatexParseException {
        if (str == null || str.isEmpty()) {
            return null;
        }

        char[] strChar = str.toCharArray();
        List<Token> tokens = tokenize(strChar);

        // Holds text nodes, commands and group markers not yet attached, so that a closed group
        // can become children of the command just below its marker.
        Stack<StyleNode> tempStyleStack = new Stack<>();

        List<TextNode> result = new ArrayList<>();

        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.type == 0) {
                TextNode textNode = new TextNode();
                result.add(textNode);
                textNode.startIndex = token.start;
                textNode.endIndex = token.end;
                textNode.style.styleType = 0;
                tempStyleStack.push(textNode);
            } else if (token.type == 2) {
                TextNode textNode = new TextNode();
                result.add(textNode);
                textNode.newline = true;
            } else if (token.type == 3) {
                tempStyleStack.push(GROUP_MARKER);
            } else if (token.type == 4) {
                // Popping back to the matching marker leaves the group in reverse order; popping
                // the group again restores source order.
                if (tempStyleStack.size() > 0) {
                    Stack<StyleNode> group = new Stack<>();
                    StyleNode styleNode = tempStyleStack.pop();
                    while (styleNode != GROUP_MARKER) {
                        group.push(styleNode);
                        if (tempStyleStack.size() > 0) {
                            styleNode = tempStyleStack.pop();
                        } else {
                            break;
                        }
                    }

                    if (tempStyleStack.size() > 0) {
                        // With the marker gone, the node on top must be a command, e.g. in
                        // "\textb{hi}" it is textb with type 2, which becomes the parent of the
                        // "hi" node; the command itself stays on the stack so an outer group can
                        // nest it.
                        StyleNode latest = tempStyleStack.get(tempStyleStack.size() - 1);
                        if (latest.style.styleType != 0) {
                            while (group.size() > 0) {
                                StyleNode node = group.pop();
                                latest.children.add(node);
                                node.parent = latest;
                            }
                        } else {
                            // Plain text right before the '{' counts as a missing command.
                            throw new LatexParseException("lack of function");
                        }
                    } else {
                        throw new LatexParseException("lack of function");
                    }
                } else {
                    // A '}' with nothing open on the stack.
                    throw new LatexParseException("extra }");
                }
            } else if (token.type == 1) {
                String command = new String(strChar, token.start, token.end - token.start);

                StyleNode styleNode = new StyleNode();
                switch (command) {
                    case "textcolor":
                        // Fewer than three tokens after the command fail here; the argument group
                        // is consumed without a marker, so in "\textcolor{red}{hi}" only the
                        // second group is styled and "red" becomes the value.
                        if (i >= tokens.size() - 3) {
                            throw new LatexParseException("textcolor param format error.");
                        }

                        styleNode.style.styleType = 1;

                        Token token1 = tokens.get(i + 1);
                        Token token2 = tokens.get(i + 2);
                        Token token3 = tokens.get(i + 3);

                        i += 3;

                        if (token1.type == 3 && token2.type == 0 && token3.type == 4) {
                            styleNode.style.value = new String(strChar, token2.start, token2.end - token2.start);
                        } else {
                            throw new LatexParseException("textcolor param format error.");
                        }
                    break;
                    case "textb":
                        styleNode.style.styleType = 2;
                    break;
                    case "texti":
                        styleNode.style.styleType = 3;
                    break;
                    case "textdecoration":
                        // Takes its argument exactly like textcolor, keeping the braced text as
                        // the value with type 4.
                        if (i >= tokens.size() - 3) {
                            throw new LatexParseException("textdecoration param format error.");
                        }

                        styleNode.style.styleType = 4;

                        token1 = tokens.get(i + 1);
                        token2 = tokens.get(i + 2);
                        token3 = tokens.get(i + 3);

                        i += 3;

                        if (token1.type == 3 && token2.type == 0 && token3.type == 4) {
                            styleNode.style.value = new String(strChar, token2.start, token2.end - token2.start);
                        } else {
                            throw new LatexParseException("textdecoration param format error.");
                        }
                    break;
                    case "textsup":
                        styleNode.style.styleType = 5;
                    break;
                    case "textsub":
                        styleNode.style.styleType = 6;
                    break;
                    // Any other name, including one with leading or inner spaces, aborts so that
                    // parse falls back to plain text.
                    default:
                        throw new LatexParseException("undefined style type: " + command);
                }

                // A command is pushed even when no group follows; it then styles nothing.
                tempStyleStack.push(styleNode);
            }
        }

        // Following parent links collects styles innermost first, e.g. "\textb{\texti{x}}" gives x
        // the styles [type 3, type 2].
        for (TextNode textNode : result) {
            StyleNode currNode = textNode.parent;
            while (currNode != null) {
                textNode.styles.add(currNode.style);
                currNode = currNode.parent;
            }
        }

        return result;
    }


    private static class Token {
        public Token(int n, int s, int e) {
            type = n;
            start = s;
            end = e;
        }
        int type;
        int start;
        int end;
    }

    /**
     * Extends StyleNode so text can sit on the same stack and take a parent; startIndex and
     * endIndex are a half-open range into the input and stay 0 for newline nodes.
     */
    public static class TextNode extends StyleNode {
        int startIndex;
        int endIndex;
        List<Style> styles = new ArrayList<>();
        boolean newline = false;
    }

    /**
     * styleType 0 marks plain text; value holds the textcolor or textdecoration argument and stays
     * empty otherwise.
     */
    public static class Style {
        int styleType;
        String value = "";
    }

    public static class StyleNode {
        Style style = new Style();
        List<StyleNode> children = new ArrayList<>();
        StyleNode parent;
    }

    public static class LatexParseException extends Exception {
        LatexParseException(String message) {
            super(message);
        }
    }
}
