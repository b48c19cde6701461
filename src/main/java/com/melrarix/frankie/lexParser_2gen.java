/*
 * Turns a template string into a JSON tree of operator nodes. lex splits the text into literal
 * runs and #{...} expressions, and tokenises each expression with C-like operators. parseString
 * walks that token stream and joins literals and parsed expressions with opConcat nodes. For each
 * expression it attaches a leaf tree to every symbol and literal token, copies the tokens into a
 * fresh TokenList ending in EXPREND, and hands that list to a recursive-descent parser running
 * from expression down to primary_expression. The parser levels share that list's cursor, consume
 * tokens as they match them, and rely on the trailing EXPREND so that getCurrent stays non-null
 * while parsing.
 */
package com.melrarix.frankie;

import com.melrarix.eprServer.eprUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Token and TokenList are inner, non-static classes, so they are created through an instance of
 * this class, as lex does.
 */
public class lexParser_2gen {

  /**
   * ':' is lexed as SEMICOL and separates the two branches of the ?: conditional; AND, OR, XOR and
   * NOT are the single-character bitwise forms, while LAND, LOR and LNOT stand for &&, || and !.
   */
  public enum Type {
    LPAREN, RPAREN, LSQUARE, RSQUARE, EXPRSTART, EXPREND, PLUS, MINUS, MULT, DIV, MODULO, EQUAL, GREATER, LESS
    , NOT_EQUAL, GREATER_EQUAL, LESS_EQUAL, AND, OR, XOR, NOT, LAND, LOR, LNOT, SHIFT_RIGHT, SHIFT_LEFT
    , QUESTION, SEMICOL, ASSIGN, DOT, COMMA, STRING_LIT, INT_LIT, SYMBOL;
  }

  /**
   * Within lex, only STRING_LIT and SYMBOL tokens carry text in c, and only INT_LIT carries a
   * number in val.
   */
  public class Token {
    public final Type t; // Token type
    public final String c; //constant value
    public final int val; //integer value (when c = ""
    /**
     * Stays null from lex; parseString fills it for SYMBOL, INT_LIT and STRING_LIT tokens inside
     * an expression, and primary_expression returns it as the leaf node.
     */
    public JSONObject parseTree;

    /**
     * The other constructors delegate here, so each token is logged through eprUtils.debug as it
     * is created.
     */
    public Token(final Type t, final String c, final int v) {
      this.t = t;
      this.c = c;
      this.val = v;
      this.parseTree = null;
      eprUtils.debug(5, "New Token: "+this.toString());
    }

    public Token(final Type t) {
      this(t,"",0);
    }

    public Token(final Type t, final String c) {
      this(t,c,0);
    }

    public Token(final Type t, final int v) {
      this(t,"",v);
    }

    @Override
    public String toString() {
      // Only the three payload kinds show their value, e.g. INT_LIT<255> or SYMBOL<a>; all other
      // kinds print the enum name.
      if (t == Type.SYMBOL)
        return "SYMBOL<"+c+">";
      else if (t == Type.STRING_LIT)
        return "STRING_LIT<"+c+">";
      else if (t == Type.INT_LIT)
        return "INT_LIT<"+val+">";
      else
        return t.toString();
    }
  }

  /**
   * current is the index of the token being looked at, starting at 0; parser methods advance it,
   * and unary_expression and expression move it back.
   */
  public class TokenList {
    List <Token> list = new ArrayList<Token>();
    int current = 0;

    public Token getCurrent() {
      // Past the end this returns null, which stops the loop in parseString; the expression parser
      // never gets there because no parser method consumes the final EXPREND.
      return (current < list.size()) ? list.get(current) : null;
    }

    public void setCurrent(Token tok) {
      // Token does not override equals, so indexOf matches by identity; tok must belong to this
      // list, otherwise current becomes -1 and the next getCurrent throws an index exception.
      current = list.indexOf(tok);
    }

    public void add(Token tok) {
      list.add(tok);
    }

    public Token getNext() {
      // Advances before reading, so the returned token is the new current one, or null once past
      // the end.
      current++;
      return getCurrent();
    }
  }

  /**
   * Returns the literal text from i up to, but not including, the first '#' directly followed by
   * '{', or up to the end of s. Example: s = "ab#c#{x}" with i = 0 flags the '#' at 4, meets '{'
   * at j = 5 and returns substring(0, 4) = "ab#c". A '#' without a following '{' stays in the
   * literal.
   */
  static String getStringLit(final String s, final int i) {
    int j = i;
    boolean exprStart = false;
    for (j = i; j < s.length(); j++) {
      Character ch = s.charAt(j);
      // j-1 leaves the '#' out, so lex sees it next and opens the expression.
      if (exprStart && ch == '{') return s.substring(i, j-1); // first '{' in expression
      if (ch == '#') {
        exprStart = true;
      } else {
        exprStart = false;
      }
    }
    return s.substring(i, j);
  }

  /**
   * Reads from i, just past the opening quote, up to the next '"'; escapes are not recognised.
   * With no closing quote it logs and returns the rest of s, and lex then steps one past the end,
   * which ends its loop.
   */
  static String getStringLitWithinExpr(final String s, final int i) {
    int j = i;
    for (j = i; j < s.length(); j++) {
      Character ch = s.charAt(j);
      if (ch == '\"')
        return s.substring(i, j);
    }
    eprUtils.log("Syntax error: String literal not terminated: "+s);
    return s.substring(i, j);
  }

  /**
   * Takes the longest run of letters, digits, '_', '$' and '@' starting at i, and returns an empty
   * string when the character at i is none of these. "$" and "$$" come out as symbols here, and
   * parseString maps them to opSelf and opOwnLabel.
   */
  static String getSymbol(final String s, final int i) {
    int j = i;
    for (j = i; j < s.length(); j++) {
      Character ch = s.charAt(j);
      if (!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '_' && ch != '$' && ch != '@')
        break;
    }
    return s.substring(i,j);
  }

  /**
   * The caller must pass a non-empty atom, since charAt(0) is read. Integer.decode treats a
   * leading 0 as octal, so "010" becomes 8, and reads "0x1F" as 31. An atom that fails to decode,
   * such as "9abc" or "99999999999" (beyond int range), is logged here and becomes a SYMBOL.
   */
  static boolean isIntLit(final String val) {
    try {
      boolean isDigit = Character.isDigit(val.charAt(0));
      boolean isHex =   val.startsWith("0x");
      if (!isDigit && !isHex) return false;
      Integer.decode(val);
      return true;
    } catch (NumberFormatException e) {
      eprUtils.log("Syntax error: symbol can not start with a digit: "+val);
      return false;
    }
  }

  /**
   * Lex the given input string to a 'list' of tokens
   * @param input line to lex
   * @return list of tokens
   */
  public TokenList lex(final String input) {
    TokenList result = new TokenList();
    boolean exprContext = false; // True if we are in an expression context, i.e. seen '#{'
    boolean exprStart = false; // True if we can start looking for an expr or a litStr
    int len = input.length();
    eprUtils.debug(5,"lex: "+input);
    // Each branch moves i itself: by one or two characters for operators, or by the length of a
    // scanned run. The literal after a lone '#' first steps back one and then forward by at least
    // two.
    for (int i = 0; i < len; ) {
      Character currentChar = input.charAt(i);
      if (exprContext) {
        switch (currentChar) {
          case '!':
            // The i+1 < len check keeps the lookahead inside the input; a '!' at the very end
            // becomes LNOT.
            if (i+1 < len && input.charAt(i+1) == '=') {
              result.add(new Token(Type.NOT_EQUAL)); i+=2;
            } else {
              result.add(new Token(Type.LNOT)); i+=1;
            }
            break;
          case '"': { // string literal symbol - add quotes
            String lit = getStringLitWithinExpr(input, i+1);
            // For "ab" at i, lit is ab and i moves by 4, landing just past the closing quote.
            i+=lit.length()+2; //Add two for the quotes
            result.add(new Token(Type.STRING_LIT,lit));
          } break;
          case '%':
            result.add(new Token(Type.MODULO)); i+=1;
            break;
          case '&':
            if (i+1 < len && input.charAt(i+1) == '&') {
              result.add(new Token(Type.LAND)); i+=2;
            } else {
              result.add(new Token(Type.AND)); i+=1;
            }
            break;
          case '(':
            result.add(new Token(Type.LPAREN)); i+=1;
            break;
          case ')':
            result.add(new Token(Type.RPAREN)); i+=1;
            break;
          case '*':
            result.add(new Token(Type.MULT)); i+=1;
            break;
          case '+':
            result.add(new Token(Type.PLUS)); i+=1;
            break;
          case ',':
            result.add(new Token(Type.COMMA)); i+=1;
            break;
          case '-':
            result.add(new Token(Type.MINUS)); i+=1;
            break;
          case '.':
            result.add(new Token(Type.DOT)); i+=1;
            break;
          case '/':
            result.add(new Token(Type.DIV)); i+=1;
            break;
          // ':' becomes SEMICOL, the separator conditional_expression expects between the true and
          // false parts.
          case ':':
            result.add(new Token(Type.SEMICOL)); i+=1;
            break;
          case '<':
            // The two-character forms '<=' and '<<' are tested first and consume two characters;
            // '<' alone consumes one. '>' below follows the same pattern.
            if (i+1 < len && input.charAt(i+1) == '=') {
              result.add(new Token(Type.LESS_EQUAL)); i+=2;
            } else if (i+1 < len && input.charAt(i+1) == '<') {
              result.add(new Token(Type.SHIFT_LEFT)); i+=2;
            } else {
              result.add(new Token(Type.LESS)); i+=1;
            }
            break;
          case '=':
            if (i+1 < len && input.charAt(i+1) == '=') {
              result.add(new Token(Type.EQUAL)); i+=2;
            } else {
              result.add(new Token(Type.ASSIGN)); i+=1;
            }
            break;
          case '>':
            if (i+1 < len && input.charAt(i+1) == '=') {
              result.add(new Token(Type.GREATER_EQUAL)); i+=2;
            } else if (i+1 < len && input.charAt(i+1) == '>') {
              result.add(new Token(Type.SHIFT_RIGHT)); i+=2;
            } else {
              result.add(new Token(Type.GREATER)); i+=1;
            }
            break;
          case '?':
            result.add(new Token(Type.QUESTION)); i+=1;
            break;
          case '[':
            result.add(new Token(Type.LSQUARE)); i+=1;
            break;
          case ']':
            result.add(new Token(Type.RSQUARE)); i+=1;
            break;
          case '^':
            result.add(new Token(Type.XOR)); i+=1;
            break;
          case '{': // syntax error
            eprUtils.log("Syntax error: '{' within expression. Ignored.");
            i+=1;
            break;
          case '|':
            if (i+1 < len && input.charAt(i+1) == '|') {
              result.add(new Token(Type.LOR)); i+=2;
            } else {
              result.add(new Token(Type.OR)); i+=1;
            }
            break;
          case '}':
            result.add(new Token(Type.EXPREND)); i+=1;
            // From the next character on, the input is scanned as plain text again.
            exprContext = false;
            break;
          case '~':
            result.add(new Token(Type.NOT)); i+=1;
            break;

          default: {
            // Whitespace is dropped only inside expressions; outside them it stays part of the
            // literal text.
            if (Character.isWhitespace(currentChar)) {
              i++;
            } else {
              String atom = getSymbol(input, i);
              i+=atom.length();
              // An empty atom means the character cannot start a symbol, such as '#' or ';'.
              if (atom.length() > 0 && isIntLit(atom)) {
                result.add(new Token(Type.INT_LIT, Integer.decode(atom)));
              } else if (atom.length() > 0) {
                result.add(new Token(Type.SYMBOL, atom));
              } else {
                eprUtils.log("Syntax error: Bad character within expression. Ignored.");
                // Skipping the bad character keeps the loop moving forward.
                i++;
              }
            }
          }
        }
      } else { // not in an expression
        if (exprStart) {
          // The previous character was a '#'; only an immediately following '{' opens an
          // expression.
          if (currentChar == '{') {
            result.add(new Token(Type.EXPRSTART));
            exprContext = true;
            i += 1;
          } else {
            // Step back onto the '#' so it becomes the first character of the literal;
            // getStringLit then stops before the next "#{".
            i -= 1; // we previously saw a '#'
            String atom = getStringLit(input, i);
            i += atom.length();
            result.add(new Token(Type.STRING_LIT, atom));
          }
          exprStart = false;
        } else {
          // Scan for the start of an expression
          if (currentChar == '#') {
            // The '#' is not emitted yet; whether it opens an expression or is literal text is
            // decided by the next character.
            exprStart = true;
            i += 1;
          } else {
            // must be a literal. Everything scanned up to "#{" is a literal
            String atom = getStringLit(input, i);
            i += atom.length();
            result.add(new Token(Type.STRING_LIT, atom));
          }
        }
      }
    }
    // A '#' that ends the input is a literal.
    if (exprStart) {
      result.add(new Token(Type.STRING_LIT, "#"));
    }
    // For an input like "a#{b" the scan ends inside an expression; the EXPREND added here lets
    // parseString still close and parse it.
    if (exprContext) {
      eprUtils.log("Syntax error: Expression context not terminated...Forcing termination");
      result.add(new Token(Type.EXPREND));
    }
    return result;
  }

  // JSONObject Helper functions
  private JSONObject buildObject(final String op, final String f1, final JSONObject v1) {
    // Each node stores its kind under "operator" and its operands under the given field names; the
    // overloads differ only in how many operands they take.
    JSONObject newTree = new JSONObject();
    newTree.put("operator", op);
    newTree.put(f1, v1);
    return newTree;
  }

  private JSONObject buildObject(final String op, final String f1, final JSONObject v1
      , final String f2, final JSONObject v2) {
    JSONObject newTree = new JSONObject();
    newTree.put("operator", op);
    newTree.put(f1, v1);
    newTree.put(f2, v2);
    return newTree;
  }
  private JSONObject buildObject(final String op, final String f1, final JSONObject v1
      , final String f2, final JSONObject v2, final String f3, final JSONObject v3) {
    JSONObject newTree = new JSONObject();
    newTree.put("operator", op);
    newTree.put(f1, v1);
    newTree.put(f2, v2);
    newTree.put(f3, v3);
    return newTree;
  }

  // parsing functions
  private JSONObject primary_expression(TokenList tokens)  {
    // Leaf tokens return the tree that parseString attached, so this depends on that step having
    // run. A parenthesised expression returns the inner tree with no extra node. Any other token
    // logs and yields null; only the '(' path may have moved the cursor first.
    Token curTok = tokens.getCurrent();
    if ((curTok.t == Type.SYMBOL) || (curTok.t == Type.INT_LIT) || (curTok.t == Type.STRING_LIT)) {
      // Basic symbol
      tokens.getNext();
      return curTok.parseTree;
    } else if (curTok.t == Type.LPAREN) {
      tokens.getNext();
      JSONObject expr = expression(tokens);
      if (expr != null) {
        curTok = tokens.getCurrent();
        if (curTok.t == Type.RPAREN) {
          tokens.getNext();
          return expr;
        } else {
          eprUtils.log("Parse error: primary expression parentisis mismatch");
        }
      }
    }
    eprUtils.log("Parse error: primary expression unexpexted token");
    return null;
  }

  /**
   * Applies one suffix to expr: an index, a call or a field selection. On a malformed suffix it
   * logs and returns expr unchanged, and the tokens read so far stay consumed.
   */
  private JSONObject buildPostfix(TokenList tokens, JSONObject expr) {
    Token curTok = tokens.getCurrent();
    if (curTok.t == Type.LSQUARE) {
      // [  expression  ]
      tokens.getNext();
      JSONObject index = expression(tokens);
      curTok = tokens.getCurrent();
      if ((curTok.t == Type.RSQUARE) && (index != null)) {
        tokens.getNext();
        expr = buildObject("opIndex", "base", expr, "index", index);
      } else {
        eprUtils.log("Parse error: postFix bad index expression");
      }
    } else if (curTok.t == Type.LPAREN) {
      // ( argument_expression_list_opt )
      curTok = tokens.getNext(); //skip LPAREN
      if (curTok.t == Type.RPAREN) {
        tokens.getNext();
        // A call with no arguments gets params null; with arguments, params holds the tree from
        // argument_expression_list.
        expr = buildObject("opFunction", "name", expr, "params", null);
      } else {
        JSONObject argList = argument_expression_list(tokens);
        if (argList != null) {
          curTok = tokens.getCurrent();
          if (curTok.t == Type.RPAREN) {
            tokens.getNext();
            expr = buildObject("opFunction", "name", expr, "params", argList);
          } else {
            eprUtils.log("Parse error: postFix bad parameter list");
          }
        } else {
          eprUtils.log("Parse error: postFix bad parameter list");
        }
      }
    } else if (curTok.t == Type.DOT) {
      tokens.getNext();
      // The field side is a full postfix_expression, so selections nest to the right: a.b.c gives
      // opDot(base a, field opDot(base b, field c)), and a.b[0] gives opDot(base a, field
      // opIndex(base b, index 0)).
      JSONObject fields = postfix_expression(tokens);
      if (fields != null) {
        expr = buildObject("opDot", "base", expr, "field", fields);
      } else {
        eprUtils.log("Parse error: postFix bad filed selection expression");
      }
    }
    return expr;
  }

  private JSONObject postfix_expression(TokenList tokens) {
    JSONObject expr = primary_expression(tokens);
    if (expr != null) {
      Token curTok = tokens.getCurrent();
      // Suffixes are applied left to right, so f(x)[1] wraps the opFunction node in an opIndex.
      while ((curTok.t == Type.LSQUARE) || (curTok.t == Type.LPAREN) || (curTok.t == Type.DOT)) {
        expr = buildPostfix(tokens, expr);
        curTok = tokens.getCurrent();
      }
    } else {
      eprUtils.log("Parse error: postFix unexpexted token");
    }
    return expr;
  }

  /**
   * Arguments nest to the right: f(a, b, c) gives opList(object a, list opList(object b, list c)),
   * and a single argument is just its expression tree. If the part after a comma fails, the first
   * argument is returned alone, with the comma consumed.
   */
  private JSONObject argument_expression_list(TokenList tokens) {
    JSONObject expr = expression(tokens);
    if (expr != null) {
      Token curTok = tokens.getCurrent();
      if (curTok.t == Type.COMMA) {
        tokens.getNext(); //move passed COMMA
        JSONObject argList = argument_expression_list(tokens);
        if (argList != null) {
          expr = buildObject("opList", "object", expr, "list", argList);
        }
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return expr;
  }

  private JSONObject unary_expression(TokenList tokens) {
    // The start token is kept so the cursor can be reset after a failed postfix attempt that
    // consumed tokens; the prefix-operator check then begins from it.
    Token curTok = tokens.getCurrent();
    JSONObject expr = postfix_expression(tokens);     // postfix
    if (expr == null) {
      tokens.setCurrent(curTok); // Roll back
      if ((curTok.t == Type.PLUS) || (curTok.t == Type.MINUS) || (curTok.t == Type.NOT) || (curTok.t == Type.LNOT)) {
        tokens.getNext();
        // Recursing lets prefixes stack: -!x gives opUMinus(uexpr opLNot(uexpr x)).
        JSONObject uexpr = unary_expression(tokens);
        if (uexpr != null)
          expr = buildObject(
              (curTok.t == Type.PLUS) ? "opUPlus" : (curTok.t == Type.MINUS) ? "opUMinus" : (curTok.t == Type.NOT) ? "opNot" : "opLNot",
              "uexpr", uexpr);
      }
    }
    if (expr == null) {
      eprUtils.log("Parse error: unexpexted token");
    }
    return expr;
  }

  /**
   * This and the following binary levels up to equality loop over their operators, so operators of
   * one level group to the left: a-b-c builds opMinus(left opMinus(a, b), right c).
   */
  private JSONObject multiplicative_expression(TokenList tokens) {
    JSONObject lexpr = unary_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      while ((curTok.t == Type.MULT) || (curTok.t == Type.DIV) || (curTok.t == Type.MODULO)) {
        // curTok still holds the operator token after the cursor moves, and that is how the node
        // name below is chosen.
        tokens.getNext();
        JSONObject rexpr = unary_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject(
              (curTok.t == Type.MULT) ? "opMult" : (curTok.t == Type.DIV) ? "opDiv" : "opModulo",
              "left", lexpr, "right", rexpr);
        } else {
          // A missing right operand ends the loop with the operator already consumed and lexpr
          // unchanged.
          break;
        }
        curTok = tokens.getCurrent();
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  /**
   * Precedence follows the call chain: each level parses its operands with the next tighter level,
   * so a+b*c gives opPlus(left a, right opMult(b, c)).
   */
  private JSONObject additive_expression(TokenList tokens) {
    JSONObject lexpr = multiplicative_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      while ((curTok.t == Type.PLUS) || (curTok.t == Type.MINUS)) {
        tokens.getNext();
        JSONObject rexpr = multiplicative_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject(
              (curTok.t == Type.PLUS) ? "opPlus" : "opMinus",
              "left", lexpr, "right", rexpr);
        } else {
          break;
        }
        curTok = tokens.getCurrent();
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  private JSONObject shift_expression(TokenList tokens) {
    // Shift operands are additive expressions, so a<<b+c shifts by the sum.
    JSONObject lexpr = additive_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      while ((curTok.t == Type.SHIFT_LEFT) || (curTok.t == Type.SHIFT_RIGHT)) {
        tokens.getNext();
        JSONObject rexpr = additive_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject(
              (curTok.t == Type.SHIFT_LEFT) ? "opShiftLeft" : "opShiftRight",
              "left", lexpr, "right", rexpr);
        } else {
          break;
        }
        curTok = tokens.getCurrent();
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  private JSONObject relational_expression(TokenList tokens) {
    JSONObject lexpr = shift_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      while ((curTok.t == Type.LESS) || (curTok.t == Type.GREATER) ||
          (curTok.t == Type.LESS_EQUAL) || (curTok.t == Type.GREATER_EQUAL)) {
        tokens.getNext();
        JSONObject rexpr = shift_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject((curTok.t == Type.LESS) ? "opLess" : (curTok.t == Type.GREATER) ? "opGreater" :
                  (curTok.t == Type.LESS_EQUAL) ? "opLessEqual" : "opGreaterEqual",
              "left", lexpr, "right", rexpr);
        } else {
          break;
        }
        curTok = tokens.getCurrent();
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  /**
   * Equality binds looser than the relational level, so a<b==c<d compares two opLess nodes.
   */
  private JSONObject equality_expression(TokenList tokens) {
    JSONObject lexpr =relational_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      while ((curTok.t == Type.EQUAL) || (curTok.t == Type.NOT_EQUAL)) {
        tokens.getNext();
        JSONObject rexpr = relational_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject((curTok.t == Type.EQUAL) ? "opEqual" : "opNotEqual",
              "left", lexpr, "right", rexpr);
        } else {
          break;
        }
        curTok = tokens.getCurrent();
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  /**
   * Unlike the levels above, this level and the bitwise and logical levels after it recurse on the
   * right operand. So a&b&c groups to the right as opAnd(left a, right opAnd(b, c)). If the right
   * side fails, the left tree is returned with the operator consumed.
   */
  private JSONObject and_expression(TokenList tokens) {
    JSONObject lexpr = equality_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      if (curTok.t == Type.AND) {
        tokens.getNext();
        JSONObject rexpr = and_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject("opAnd", "left", lexpr, "right", rexpr);
        }
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  /**
   * Operands come from and_expression, so a^b&c gives opXor(left a, right opAnd(b, c)).
   */
  private JSONObject exclusive_or_expression(TokenList tokens) {
    JSONObject lexpr = and_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      if (curTok.t == Type.XOR) {
        tokens.getNext();
        JSONObject rexpr = exclusive_or_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject("opXor", "left", lexpr, "right", rexpr);
        }
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  /**
   * '|' binds looser than '^', so a|b^c gives opOr(left a, right opXor(b, c)).
   */
  private JSONObject inclusive_or_expression(TokenList tokens) {
    JSONObject lexpr = exclusive_or_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      if (curTok.t == Type.OR) {
        tokens.getNext();
        JSONObject rexpr = inclusive_or_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject("opOr", "left", lexpr, "right", rexpr);
        }
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  /**
   * '&&' sits above the bitwise levels, so a&&b|c gives opLand(left a, right opOr(b, c)).
   */
  private JSONObject logical_and_expression(TokenList tokens) {
    JSONObject lexpr = inclusive_or_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      if (curTok.t == Type.LAND) {
        tokens.getNext();
        JSONObject rexpr = logical_and_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject("opLand", "left", lexpr, "right", rexpr);
        }
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  /**
   * '||' is the loosest binary operator; a||b&&c gives opLor(left a, right opLand(b, c)).
   */
  private JSONObject logical_or_expression(TokenList tokens) {
    JSONObject lexpr = logical_and_expression(tokens);
    if (lexpr != null) {
      Token curTok = tokens.getCurrent();
      if (curTok.t == Type.LOR) {
        tokens.getNext();
        JSONObject rexpr = logical_or_expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject("opLor", "left", lexpr, "right", rexpr);
        }
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return lexpr;
  }

  /**
   * Parses cond ? expr : cond, where ':' arrives as SEMICOL. The true part may be any expression,
   * including an assignment, while the false part recurses here, so a?b:c?d:e nests inside
   * falsePart. If the part after '?' is incomplete, the condition alone is returned, with its
   * tokens consumed.
   */
  private JSONObject conditional_expression(TokenList tokens) {
    JSONObject expr = logical_or_expression(tokens);
    if (expr != null) {
      Token curTok = tokens.getCurrent();
      if (curTok.t == Type.QUESTION) {
        tokens.getNext();
        JSONObject truePart = expression(tokens);
        if (truePart != null) {
          curTok = tokens.getCurrent();
          if (curTok.t == Type.SEMICOL) {
            tokens.getNext();
            JSONObject falsePart = conditional_expression(tokens);
            if (falsePart != null) {
              expr = buildObject("opCond", "condition", expr, "truePart", truePart, "falsePart", falsePart);
            }
          }
        }
      }
    } else {
      eprUtils.log("Parse error: unexpexted token");
    }
    return expr;
  }

  /**
   * Tries an assignment first: a unary target followed by '=' gives opAssign, and the right side
   * is parsed by expression again, so a=b=c groups as opAssign(left a, right opAssign(b, c)).
   */
  private JSONObject expression(TokenList tokens) {
    Token curTok = tokens.getCurrent();
    JSONObject lexpr = unary_expression(tokens);
    if (lexpr != null) {
      Token assignTok = tokens.getCurrent();
      if (assignTok.t == Type.ASSIGN) {
        tokens.getNext();
        JSONObject rexpr = expression(tokens);
        if (rexpr != null) {
          lexpr = buildObject("opAssign", "left", lexpr, "right", rexpr);
        } else {
          eprUtils.log("Parse error: Bad assignment expression");
        }
      } else {
        // The unary parse covered only the first operand, so the cursor returns to the start and
        // the whole expression is parsed again as a conditional.
        tokens.setCurrent(curTok);
        lexpr = conditional_expression(tokens);
      }
    }
    return lexpr;
  }

  /**
   * Folds the lexed pieces left to right into one tree. Example: "x=#{a+1}!" gives
   * opConcat(object1 opConcat(object1 opStringLit x=, object2 opPlus(left opVariable a, right
   * opIntLit 1)), object2 opStringLit !).
   */
  public JSONObject parseString(final String inStr) {
    boolean inExpr = false; //Track if we are in an expression
    TokenList tokens = lex(inStr);
    TokenList currentExpr = new TokenList();
    JSONObject parseTree = null;
    // Empty input gives no tokens, so the loop never runs and null is returned.
    Token thisTok = tokens.getCurrent();
    while (thisTok != null) {
      if (inExpr) {
        if (thisTok.t == Type.EXPRSTART) {
          eprUtils.log("Expression syntax error: nested Expressions not allowed");
          break;
        } else if (thisTok.t == Type.EXPREND) {
          // EXPREND is copied as well; it is the sentinel that keeps getCurrent non-null at the
          // end of the expression.
          currentExpr.add(thisTok);
          // process the expression
          JSONObject expr = expression(currentExpr);
          if (parseTree != null) {
            parseTree = buildObject("opConcat", "object1", parseTree, "object2", expr);
          } else {
            parseTree = expr;
          }
          // A fresh list is created at the next EXPRSTART, so tokens of different expressions
          // never mix.
          currentExpr = null;
          inExpr = false;
        } else {
          // Handle special symbols
          if (thisTok.t == Type.SYMBOL) {
            // These leaf trees are what primary_expression returns for symbol and literal tokens.
            JSONObject symTree = new JSONObject();
            if (thisTok.c.equals("$")) {
              symTree.put("operator", "opSelf");
            } else if (thisTok.c.equals("$$")) {
              symTree.put("operator", "opOwnLabel");
            } else {
              symTree.put("operator", "opVariable");
              symTree.put("variable", thisTok.c);
            }
            thisTok.parseTree = symTree;
            currentExpr.add(thisTok);
          } else if (thisTok.t == Type.INT_LIT) {
            JSONObject ilitExpr = new JSONObject();
            ilitExpr.put("operator", "opIntLit");
            ilitExpr.put("intlit", thisTok.val);
            thisTok.parseTree = ilitExpr;
            currentExpr.add(thisTok);
          } else if (thisTok.t == Type.STRING_LIT) {
            JSONObject litTree = new JSONObject();
            litTree.put("operator", "opStringLit");
            litTree.put("stringlit", thisTok.c);
            thisTok.parseTree = litTree;
            currentExpr.add(thisTok);
          } else {
            //dump all other tokens in
            currentExpr.add(thisTok);
          } // token type
        } //EXPREND
      } else { // Not in expression
        if (thisTok.t == Type.EXPRSTART) {
          inExpr = true;
          currentExpr = new TokenList();
        } else if (thisTok.t == Type.EXPREND) {
          eprUtils.log("Expression syntax error: Expression termination error");
          break;
        } else if (thisTok.t == Type.STRING_LIT) {
          // Build up a string literals
          JSONObject litTree = new JSONObject();
          litTree.put("operator", "opStringLit");
          litTree.put("stringlit", thisTok.c);
          if (parseTree != null) {
            JSONObject newExpr = new JSONObject();
            newExpr.put("operator", "opConcat");
            newExpr.put("object1", parseTree);
            newExpr.put("object2", litTree);
            parseTree = newExpr;
          } else {
            parseTree = litTree;
          }
        } else {
          eprUtils.log("Expression syntax error: Unexpected token in non-expr context");
          break;
        }
      } // inExpr
      // Advances the outer token list; the parser only moves the cursor of currentExpr.
      thisTok = tokens.getNext();
    }
    if (parseTree != null)
      eprUtils.debug(5,parseTree.toString(2));
    return parseTree;
  }


}
