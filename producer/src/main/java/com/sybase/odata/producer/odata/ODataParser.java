/*
 * Turns the tokens of an ODataLexer into an Expression tree with a table-driven shift/reduce
 * parser. parse holds one lookahead token and asks normalYYAction what to do in the current state.
 * A shift pushes the new state and the token's value. A reduction pops a rule's symbols, takes the
 * next state from GOTOYYAction, and replaces the popped values with one built BinaryExpression,
 * UnaryExpression, ParenExpression, MethodCallExpression or MemberExpression. Every decision comes
 * from the compressed arrays in the nested I_ classes, which are only read. The state and result
 * stacks are local to each parse call, so the lexer field is the only state kept between calls.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.MemberExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.expression.UnaryExpression;

/**
 * Parser that translates formatted string to OData Expression.
 *
 */
final class ODataParser {

    // Terminals

    public static final short OR = 0x0003;
    public static final short AND = 0x0004;
    public static final short NOT_EQUAL = 0x0005;
    public static final short EQUAL = 0x0006;
    public static final short GREATER_EQUAL = 0x0007;
    public static final short LESS_EQUAL = 0x0008;
    public static final short GREATER_THAN = 0x0009;
    public static final short LESS_THAN = 0x000a;
    public static final short SUBTRACT = 0x000b;
    public static final short ADD = 0x000c;
    public static final short MOD = 0x000d;
    public static final short DIVIDE = 0x000e;
    public static final short MULTIPLY = 0x000f;
    public static final short NOT = 0x0010;
    public static final short NEGATE = 0x0011;
    public static final short CLOSE_PAREN = 0x0012;
    public static final short OPEN_PAREN = 0x0013;
    public static final short BINARY_LITERAL = 0x0014;
    public static final short BOOLEAN_LITERAL = 0x0015;
    public static final short BYTE_LITERAL = 0x0016;
    public static final short DATETIME_LITERAL = 0x0017;
    public static final short DATETIME_OFFSET_LITERAL = 0x0018;
    public static final short DECIMAL_LITERAL = 0x0019;
    public static final short DOUBLE_LITERAL = 0x001a;
    public static final short GUID_LITERAL = 0x001b;
    public static final short INT16_LITERAL = 0x001c;
    public static final short INT32_LITERAL = 0x001d;
    public static final short INT64_LITERAL = 0x001e;
    public static final short IDENTIFIER = 0x001f;
    public static final short NULL_LITERAL = 0x0020;
    public static final short SBYTE_LITERAL = 0x0021;
    public static final short SINGLE_LITERAL = 0x0022;
    public static final short STRING_LITERAL = 0x0023;
    public static final short TIME_LITERAL = 0x0024;
    public static final short COMMA = 0x0025;
    public static final short SLASH = 0x0026;
    public static final short LENGTH_METHOD = 0x0027;
    public static final short ROUND_METHOD = 0x0028;
    public static final short FLOOR_METHOD = 0x0029;
    public static final short CEILING_METHOD = 0x002a;
    public static final short TOUPPER_METHOD = 0x002b;
    public static final short TOLOWER_METHOD = 0x002c;
    public static final short CAST_METHOD = 0x002d;
    public static final short ISOF_METHOD = 0x002e;
    public static final short INDEX_OF_METHOD = 0x002f;
    public static final short STARTS_WITH_METHOD = 0x0030;
    public static final short ENDS_WITH_METHOD = 0x0031;
    public static final short TRIM_METHOD = 0x0032;
    public static final short SUBSTRING_METHOD = 0x0033;
    public static final short SUBSTRING_OF_METHOD = 0x0034;
    public static final short CONCAT_METHOD = 0x0035;
    public static final short YEAR_METHOD = 0x0036;
    public static final short MONTH_METHOD = 0x0037;
    public static final short DAY_METHOD = 0x0038;
    public static final short HOUR_METHOD = 0x0039;
    public static final short MINUTE_METHOD = 0x003a;
    public static final short SECOND_METHOD = 0x003b;
    public static final short TRUE_LITERAL = 0x003c;
    public static final short FALSE_LITERAL = 0x003d;
    public static final short NAN_F_LITERAL = 0x003e;
    public static final short NAN_D_LITERAL = 0x003f;
    public static final short INF_F_LITERAL = 0x0040;
    /**
     * As the largest token code, 0x41 (65) maps in normalYYAction to bitmap byte 65 >> 3 = 8 and
     * bit 1 << (65 & 7) = 2, so no token reaches past byte 8 of a state's bitmap row.
     */
    public static final short INF_D_LITERAL = 0x0041;

    // End of terminals

    public static final short YYNOACTION = 0x0000;
    public static final short YYEOFTOKEN = 0x0000;
    public static final short YYERRTOKEN = 0x0002;
    public static final short YYETOKEN = 0x0002;
    public static final short YYSTART = 0x0000;
    /**
     * When normalYYAction yields this value, 104, parse returns the value at the bottom of the
     * result stack instead of shifting. It lies below YYUSED, so parse tests for it inside the
     * shift branch.
     */
    public static final short YYSTOP = 0x0068;
    public static final short YYERR = 0x00c9;
    /**
     * Marks where action codes split. Values below 202 are shift targets or YYSTOP. A reduction of
     * rule r reaches parse as 202 + r, so rule 20 arrives as 222.
     */
    public static final short YYUSED = 0x00ca;

    /**
     * Status values from normalYYAction; any status other than P_OK makes parse call
     * lexer.syntaxError().
     */
    private static final int P_OK = 1;
    private static final int P_SYNTAX = 3;

    /**
     * Flags on a raw table entry. With 0x8000 set, the entry is a reduction rather than a shift,
     * and 0x4000 further marks a unit reduction that normalYYAction performs itself. The low 14
     * bits kept by RAW_MASK hold the rule index, so 0x8014 & 0x3fff gives rule 20, and with 0x4000
     * clear that reduction is returned to parse.
     */
    private static final int RAW_REDUCTION = 0x8000;
    private static final int RAW_UNIT_REDUCTION = 0x4000;
    private static final int RAW_MASK = 0x3fff;

    /**
     * Starting capacity of both the state stack and the result stack. Deeper nesting does not
     * fail; it grows both arrays by DEPTH_INCREMENT.
     */
    private static final int MAX_DEPTH = 500;

    /**
     * Slots added each time the stacks fill, so a capacity of 500 becomes 600, then 700.
     */
    private static final int DEPTH_INCREMENT = 100;

    /**
     * Supplies token codes through getNextToken and token values through getTokenValue, and
     * receives syntax errors through syntaxError.
     */
    private ODataLexer lexer;


    /**
     * Only stores the lexer; no token is read until parse runs.
     */
    ODataParser(ODataLexer lexer) {
        this.lexer = lexer;

    }


    /**
     * Runs the shift/reduce loop until the tables accept, then returns the Expression left at
     * resultStack[0], the value for the whole input. A reduction that would pop below the start
     * state throws ODataException through fatalParserError. A missing table action is instead
     * handed to lexer.syntaxError().
     */
    Expression parse() throws ODataException {
        // dynamicStateStack holds parser states with the start state at index 0, and
        // dynamicTopOfStack indexes its top entry, not the next free slot.
        int[] dynamicStateStack = new int[MAX_DEPTH];
        int dynamicTopOfStack = 0;
        // resultTop is the next free slot of resultStack. Index 0 of the state stack holds the
        // start state with no value, so while every reduction supplies a value, resultTop equals
        // dynamicTopOfStack.
        int resultTop = 0;
        // A one-element array used as an out parameter, so that normalYYAction can return both a
        // status and the chosen action.
        int[] action = new int[1];
        // The first token is read before the loop so that every lookup has a lookahead. Later
        // tokens are fetched only after a shift; reductions reuse the same lookahead.
        short yyTOKEN = lexer.getNextToken();
        Expression[] resultStack = new Expression[MAX_DEPTH];
        Expression result = null;


        // Every parse begins in state 0 with an empty result stack.
        dynamicStateStack[dynamicTopOfStack] = 0;

        // Shift/reduce loop; values below YYUSED are shifts, the rest are reductions
        for (; ; ) {
            // Unit reductions are applied inside this call, so the state at dynamicTopOfStack may
            // already have changed when it returns. action[0] then holds a shift target, YYSTOP,
            // or 202 plus a rule index.
            int status = normalYYAction(yyTOKEN, dynamicTopOfStack, dynamicStateStack, action);

            int yyLEX = action[0];
            // A state with neither an explicit entry nor a default action for this token yields
            // P_SYNTAX, which is reported through the lexer.
            if (status != P_OK) {
                lexer.syntaxError();
            }
            if (yyLEX < YYUSED) {
                if (yyLEX == YYSTOP) {
                    return resultStack[0];
                }
                // Grows both arrays before the push once the top index reaches length - 1. With
                // 500 slots this happens at top 499, and the push then lands at index 500 of a
                // 600-slot array.
                if (dynamicTopOfStack >= dynamicStateStack.length - 1) {
                    dynamicStateStack = enlargeStateStack(dynamicStateStack);
                    resultStack = enlargeResultStack(resultStack);
                }
                dynamicTopOfStack++;
                // For a shift, the action value itself is the number of the state to enter.
                dynamicStateStack[dynamicTopOfStack] = yyLEX;
                // Every shifted token's value is pushed, whatever its kind, so slot positions in
                // the reduction cases line up with the rule's symbols. Operator and method tokens
                // later supply node offsets through getOffset.
                resultStack[resultTop] = lexer.getTokenValue();
                resultTop++;

                // Only shifts consume input; the loop then looks up the action for the new state
                // with the next token.
                yyTOKEN = lexer.getNextToken();

            } else {
                // Recovers the rule index; for example, action 222 gives rule 20, the AND case
                // below.
                int reductionIndex = yyLEX - YYUSED;
                // Number of symbols on the rule's right-hand side, which decides how many states
                // and values are popped.
                byte yymetlen = I_yyplentab.yyplentab[reductionIndex];

                // After popping a rule of length 3, resultStack[resultTop + 0..2] hold its
                // three symbol values in input order. The reduction cases rely on this.
                if (yymetlen != 0) {
                    // Pops the right-hand side from both stacks at once. The popped values stay in
                    // the array above resultTop, which lets the cases below read them by offset.
                    dynamicTopOfStack -= yymetlen;
                    resultTop -= yymetlen;
                    // A pop past the start state ends the parse with the exception thrown by
                    // fatalParserError.
                    if (dynamicTopOfStack < 0) {
                        fatalParserError();
                    }
                } else {
                    // A rule with no symbols pops nothing, yet a goto state is still pushed below,
                    // so it needs the same room check as a shift.
                    if (dynamicTopOfStack >= dynamicStateStack.length - 1) {
                        dynamicStateStack = enlargeStateStack(dynamicStateStack);
                        resultStack = enlargeResultStack(resultStack);
                    }
                }
                // The state uncovered by the pop, together with the rule's left-hand symbol,
                // selects the one state that is pushed in place of the popped ones. The lookup
                // must happen after the pop and before the push, because it reads the current top.
                int yymr = GOTOYYAction(dynamicTopOfStack, dynamicStateStack, reductionIndex);
                dynamicTopOfStack++;
                dynamicStateStack[dynamicTopOfStack] = yymr;

                // Builds the rule's value from the popped values: resultTop + 0 holds the first
                // symbol's value, + 1 the second, and so on.
                switch (reductionIndex) {
                    // Rules with one symbol, here through case 19, pass their value through
                    // unchanged. Writing it back into the same slot keeps it paired with the new
                    // state pushed by the goto.
                    case 0:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 1:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 2:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 3:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 4:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 5:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 6:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 7:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 8:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 9:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 10:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 11:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 12:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 13:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 14:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 15:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 16:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 17:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 18:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 19:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    // Binary rules read the left operand at +0, the operator token at +1 and the
                    // right operand at +2. The node takes the operator token's offset, so for a
                    // AND b it records the position of AND rather than of a.
                    case 20:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.AND,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 21:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.OR,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 22:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.EQUAL,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 23:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.NOT_EQUAL,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 24:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.LESS_THAN,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 25:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.LESS_EQUAL,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 26:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.GREATER_THAN,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 27:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.GREATER_EQUAL,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    // For prefix NOT, the operator token is at +0 and its operand at +1, so the
                    // offset comes from slot 0 rather than slot 1 as in the binary cases.
                    case 28:
                    {
                        result = new UnaryExpression(UnaryExpression.UnaryOperator.NOT, resultStack[resultTop + 1],
                                resultStack[resultTop + 0].getOffset());
                    }
                    break;
                    // The inner expression at +1 becomes the child and the token at +0 supplies
                    // the offset; no later slot is read.
                    case 29:
                    {
                        result = new ParenExpression(resultStack[resultTop + 1], resultStack[resultTop + 0].getOffset());
                    }
                    break;
                    case 30:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.ADD,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 31:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.SUBTRACT,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 32:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.MULTIPLY,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 33:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.DIVIDE,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    case 34:
                    {
                        result = new BinaryExpression(resultStack[resultTop + 0], BinaryExpression.BinaryOperator.MOD,
                                resultStack[resultTop + 2], resultStack[resultTop + 1].getOffset());
                    }
                    break;
                    // NEGATE uses the same layout as NOT in case 28, with the operator token first
                    // and the operand at +1.
                    case 35:
                    {
                        result = new UnaryExpression(UnaryExpression.UnaryOperator.NEGATE, resultStack[resultTop + 1],
                                resultStack[resultTop + 0].getOffset());
                    }
                    break;
                    // Same pass-through as cases 0 to 19; these cases, up to 73, only change the
                    // state, not the value.
                    case 36:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 37:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 38:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 39:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 40:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 41:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 42:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 43:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 44:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 45:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 46:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 47:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 48:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 49:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 50:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 51:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 52:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 53:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 54:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 55:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 56:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 57:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 58:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 59:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 60:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 61:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 62:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 63:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 64:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 65:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 66:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 67:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 68:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 69:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 70:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 71:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 72:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    case 73:
                    {
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    // One-argument calls, here and in cases 75 to 79, 85 and 90 to 95, take the
                    // method token at +0 for the offset and the argument at +2. The node does not
                    // use slot +1 or any slot after the argument.
                    case 74:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.LENGTH, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 75:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.ROUND, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 76:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.CEILING, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 77:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.FLOOR, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 78:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.TOUPPER, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 79:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.TOLOWER, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    // Two-argument calls, here and in cases 81 to 84, 88 and 89, take their
                    // arguments from +2 and +4. The odd slots between them hold token values that
                    // the node does not use.
                    case 80:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.CAST, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4]);
                    }
                    break;
                    case 81:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.ISOF, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4]);
                    }
                    break;
                    case 82:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.INDEX_OF, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4]);
                    }
                    break;
                    case 83:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.STARTS_WITH, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4]);
                    }
                    break;
                    case 84:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.ENDS_WITH, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4]);
                    }
                    break;
                    case 85:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.TRIM, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    // The three-argument form reads its arguments from the even offsets +2, +4 and
                    // +6. For a call written m(a, b, c), m sits at +0, the opening token at +1, a
                    // at +2, the comma at +3, b at +4, the comma at +5 and c at +6.
                    case 86:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.SUBSTRING, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4], resultStack[resultTop + 6]);
                    }
                    break;
                    // This two-argument form produces the same SUBSTRING kind as case 86. The
                    // resulting node differs from case 86's only in how many arguments it carries.
                    case 87:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.SUBSTRING, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4]);
                    }
                    break;
                    case 88:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.SUBSTRING_OF, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4]);
                    }
                    break;
                    case 89:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.CONCAT, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2], resultStack[resultTop + 4]);
                    }
                    break;
                    case 90:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.YEAR, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 91:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.MONTH, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 92:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.DAY, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 93:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.HOUR, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 94:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.MINUTE, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    case 95:
                    {
                        result = new MethodCallExpression(MethodCallExpression.ODataMethod.SECOND, resultStack[resultTop + 0].getOffset(),
                                resultStack[resultTop + 2]);
                    }
                    break;
                    // Starts a member path from two identifier values at +0 and +2, which are cast
                    // to IdentifierExpression. Unlike the other multi-symbol rules, no offset is
                    // passed to the node.
                    case 96:
                    {
                        result = new MemberExpression((IdentifierExpression) resultStack[resultTop + 0],
                                (IdentifierExpression) resultStack[resultTop + 2]);
                    }
                    break;
                    // Extends an existing path. The MemberExpression at +0, such as one built by
                    // case 96, gains the identifier at +2 in place and is reused as the result, so
                    // a path of any length stays one node.
                    case 97:
                    {
                        ((MemberExpression) resultStack[resultTop + 0]).addProperty((IdentifierExpression) resultStack[resultTop + 2]);
                        result = resultStack[resultTop + 0];
                    }
                    break;
                    // A rule index with no case gets no value. Its symbols have already been
                    // popped, but nothing is pushed in their place, so resultTop does not
                    // advance here.
                    default:
                        continue;
                }

                // Writes the rule's value into the slot of its first symbol. For example, with
                // three values at slots 4, 5 and 6, the pop leaves resultTop at 4, the
                // result goes into slot 4, and the top becomes 5.
                resultStack[resultTop] = result;
                resultTop++;
            }
        }

    }

    // Resolves the next action for the current state; unit reductions are applied in place.
    private static int normalYYAction(int yytoken, int dynamicStateTop, int[] dynamicStateStack, int[] action) {
        // The top state is copied into curState, and dynamicStateStack is written only when a unit
        // reduction replaces that state.
        int status;
        int i;
        int k;
        int curToken;
        int curTokenBitNumber;
        int curTokenByteNumber;
        int curState;
        int value;

        curState = dynamicStateStack[dynamicStateTop];
        curToken = yytoken;
        // Each state has a bitmap of the tokens it has explicit entries for. A token selects byte
        // token >> 3 and bit 1 << (token & 7); for OR, code 3, that is byte 0 and bit 8, and for
        // IDENTIFIER, code 31, byte 3 and bit 128.
        curTokenByteNumber = (curToken >> 3);
        curTokenBitNumber = 1 << (curToken & 0x07);

        // The loop repeats only after a unit reduction, which changes the state but keeps the
        // token, so a chain of unit rules is followed before any result is returned.
        for (; ; ) {
            // The state's base offset into yybitcheck plus the token's byte number gives the byte
            // to test. A set bit means the token has its own raw entry in yyaction at token +
            // yyactionbase[state].
            if ((I_yybitcheck.yybitcheck[curTokenByteNumber + I_yybitbase.yybitbase[curState]] & curTokenBitNumber) != 0) {
                i = I_yyaction.yyaction[curToken + I_yyactionbase.yyactionbase[curState]];

                // Entries without the 0x8000 flag are shift targets or YYSTOP, and they go back to
                // parse as they are.
                if ((i & RAW_REDUCTION) == 0) {
                    status = P_OK;
                    action[0] = i;
                    break;
                }
            } else if (I_yydefaction.yydefaction[curState] != 0) {
                // Reached only when the token has no bit for this state. A nonzero default entry
                // is then taken as a reduction, whatever the token is.
                i = I_yydefaction.yydefaction[curState];
            } else {
                // With neither an explicit entry nor a default, the token cannot follow in this
                // state, and action[0] is left holding its previous value.
                status = P_SYNTAX;
                break;
            }

            // From here i is a reduction, taken either from an explicit entry or from the default.
            // Without the unit flag, the rule index is offset by YYUSED and returned so that parse
            // pops the symbols and builds the value; for example, 0x8014 returns 222.
            if ((i & RAW_UNIT_REDUCTION) == 0) {
                k = (i & RAW_MASK) + YYUSED;
                status = P_OK;
                action[0] = k;
                break;
            } else {
                // A unit reduction pops one state and pushes one, so it is done here by replacing
                // the top state. The rule's left-hand symbol is looked up against the state
                // beneath the top, the state its single symbol was shifted from. The result stack
                // is not touched, because that symbol's value already sits in the right slot.
                i &= RAW_MASK;
                k = I_yyplhstab.yyplhstab[i];
                value = I_yyaction.yyaction[k + I_yygotobase.yygotobase[dynamicStateStack[dynamicStateTop - 1]]];
                curState = value;

                // Writing the new state into the caller's stack makes the reduction persist after
                // this method returns. The loop then retries the same token from the new state.
                dynamicStateStack[dynamicStateTop] = curState;
            }
        }

        // Either P_OK with action[0] set, or P_SYNTAX with action[0] unchanged.
        return status;
    }

    /**
     * Returns the state to enter after a rule's symbols are popped. It reads the rule's left-hand
     * symbol from yyplhstab, adds yygotobase of the uncovered top state, and reads that position
     * in yyaction. normalYYAction does the same lookup inline for unit reductions, using the state
     * one below the top.
     */
    private int GOTOYYAction(int dynamicStateTop, int[] dynamicStateStack, int reductionIndex) {
        int curState;
        int k;
        int value;

        curState = dynamicStateStack[dynamicStateTop];

        k = I_yyplhstab.yyplhstab[reductionIndex];
        value = I_yyaction.yyaction[k + I_yygotobase.yygotobase[curState]];

        return value;
    }

    /**
     * Throws the checked exception used for a pop below the start state, separate from syntax
     * errors, which go through the lexer.
     */
    private void fatalParserError() throws ODataException {
        throw new ODataException(30104);
    }

    /**
     * Returns a new array DEPTH_INCREMENT entries longer, 500 becoming 600, with every old entry
     * copied to the same index. Callers must keep the returned array, since the old one keeps its
     * size.
     */
    private int[] enlargeStateStack(int[] dynamicStateStack) {
        int length = dynamicStateStack.length + DEPTH_INCREMENT;
        int[] newStack = new int[length];
        for (int i = 0; i < dynamicStateStack.length; i++) {
            newStack[i] = dynamicStateStack[i];
        }
        return newStack;

    }

    /**
     * Same growth as the state stack, applied to the value stack.
     */
    private Expression[] enlargeResultStack(Expression[] resultStack) {
        // The new size is based on the result stack's own length. The two stacks therefore stay
        // equally long because both start at MAX_DEPTH and parse always grows them together.
        int length = resultStack.length + DEPTH_INCREMENT;
        Expression[] newStack = new Expression[length];
        for (int i = 0; i < resultStack.length; i++) {
            newStack[i] = resultStack[i];
        }
        return newStack;

    }

    /**
     * Default action per state, indexed by state number. normalYYAction uses it when the token has
     * no explicit entry, treats zero as no default, and decodes any nonzero entry as a reduction
     * without checking its 0x8000 flag.
     */
    static class I_yydefaction {

        static final int[] yydefaction = {
                0, 32827, 32828, 32784, 32785, 32837, 32825, 32824, 32833, 32826, 32829,
                32786, 32821, 32840, 32830, 32823, 32836, 32835, 32832, 32831, 32841, 32839, 32834, 32822, 32787, 32838,
                32778, 32776, 32775, 32783, 32782, 32777, 32779, 32781, 32780, 0, 0, 32771, 0, 32774, 0, 0, 0, 32773,
                32769, 0, 0, 32772, 32770, 32768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32816, 32815, 32814, 0, 32806, 32810,
                32812, 0, 32807, 0, 32811, 32809, 32808, 0, 32805, 32818, 32820, 32813, 32804, 0, 0, 32819, 32817, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32866, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                32803, 32796, 0, 0, 0, 0, 32864, 32865, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32789,
                32791, 32793, 32794, 32795, 32788, 32790, 32799, 32802, 32800, 32792, 32798, 32801, 32797, 0, 0, 0,
                32844, 0, 32846, 32853, 0, 32847, 32863, 32862, 32860, 0, 32859, 32861, 32858, 0, 0, 0, 0, 0, 32845,
                32843, 32842, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32855, 32852, 32856, 32857, 32849, 32850, 32848, 32851, 0,
                32854, 0
        };
    }

    /**
     * Per-state offset into yybitcheck where that state's token bitmap begins; states with equal
     * offsets read the same bitmap bytes.
     */
    static class I_yybitbase {

        static final short[] yybitbase = {
                0, 8, 8, 8, 14, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 14,
                8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 22, 22, 8, 22, 8, 22, 22, 22, 8, 8, 22, 22, 8, 8, 8, 22, 22, 22, 22, 22,
                22, 22, 22, 22, 22, 32, 8, 8, 8, 0, 8, 8, 8, 0, 8, 0, 8, 8, 8, 22, 8, 8, 8, 8, 8, 22, 22, 8, 8, 39, 39,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8,
                49, 0, 0, 0, 8, 8, 49, 59, 49, 49, 59, 49, 49, 49, 49, 59, 49, 49, 49, 59, 59, 59, 59, 59, 69, 79, 88,
                97, 79, 107, 79, 116, 125, 8, 134, 143, 152, 8, 49, 49, 49, 8, 0, 8, 8, 0, 8, 8, 8, 8, 0, 8, 8, 8, 0, 0,
                0, 0, 0, 8, 8, 8, 162, 49, 49, 49, 49, 49, 49, 49, 0, 8, 8, 8, 8, 8, 8, 8, 8, 49, 8, 8
        };
    }

    /**
     * Packed token bitmaps holding eight tokens per byte, read only at yybitbase[state] + (token
     * >> 3).
     */
    static class I_yybitcheck {

        static final short[] yybitcheck = {
                0, 0, 251, 255, 159, 255, 255, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0,
                0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 249, 255, 0, 0, 0, 0, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0, 0, 248, 255, 4, 0,
                0, 0, 0, 0, 0, 0, 248, 255, 0, 0, 32, 0, 0, 0, 0, 0, 240, 255, 0, 0, 0, 0, 0, 0, 0, 0, 128, 255, 0, 0,
                0, 0, 0, 0, 0, 0, 255, 0, 0, 0, 0, 0, 0, 0, 0, 254, 0, 0, 0, 0, 0, 0, 0, 0, 224, 255, 0, 0, 0, 0, 0, 0,
                0, 0, 240, 0, 0, 0, 0, 0, 0, 0, 0, 192, 0, 0, 0, 0, 0, 0, 0, 0, 252, 0, 0, 0, 0, 0, 0, 0, 0, 224, 0, 0,
                0, 0, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0, 0, 0, 0, 248, 255, 4, 0, 32, 0, 0, 0, 0, 0
        };
    }

    /**
     * Per-state offset added to a token code to find that state's raw action in yyaction. It is
     * read only after the state's bitmap bit for the token is found set.
     */
    static class I_yyactionbase {

        static final short[] yyactionbase = {
                0, 0, 0, 0, 116, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                144, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 118, 68, 0, 19, 0, 72, 73, 74, 0, 0, 120, 132, 0, 0, 0, 133, 86, 67,
                71, 116, 85, 70, 119, 121, 122, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 134, 0, 0, 0, 0, 0, 115, 87,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 505, 0, 0, 0, 0, 0, 489, 153, 457, 441, 57, 409, 393, 377, 361, 70, 329, 313, 297, 105, 118, 0,
                166, 201, 0, 0, 135, 182, 88, 0, 0, 0, 0, 0, 229, 0, 0, 0, 0, 118, 166, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 214, 70, 249, 265, 281, 345, 425, 521, 0, 0, 0, 0, 0, 0, 0, 0, 0, 473, 0,
                0
        };
    }

    /**
     * Per-state offset added to a left-hand symbol number from yyplhstab to find the goto state,
     * which is also stored in yyaction.
     */
    static class I_yygotobase {

        static final short[] yygotobase = {
                474, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 2406, 0, 0, 0, 2364, 0, 2322, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 101, 99, 2280, 2238,
                2196, 2154, 2112, 2070, 2028, 1986, 1944, 1902, 1860, 1818, 1776, 1734, 1692, 1650, 1608, 1566, 0, 1524,
                1482, 1440, 1398, 1356, 1314, 1272, 1230, 1188, 1146, 1104, 1062, 1020, 0, 0, 0, 978, 936, 894, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                852, 0, 0, 810, 0, 0, 0, 0, 768, 0, 0, 0, 726, 684, 642, 600, 558, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 516,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
    }

    /**
     * One shared array that serves two lookups: token + yyactionbase[state] gives a raw action,
     * and left-hand symbol + yygotobase[state] gives a goto state.
     */
    static class I_yyaction {

        static final int[] yyaction = {
                104, 0, 0, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 68,
                64, 179, 70, 79, 75, 65, 69, 73, 72, 66, 71, 67, 78, 63, 77, 62, 61, 83, 76, 82, 176, 88, 81, 80, 74,
                35, 38, 42, 58, 56, 57, 59, 41, 40, 36, 51, 55, 54, 52, 50, 53, 46, 45, 105, 110, 106, 111, 109, 107,
                108, 115, 112, 116, 113, 117, 114, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 96,
                87, 192, 100, 97, 89, 90, 91, 165, 201, 107, 108, 115, 112, 116, 113, 117, 114, 99, 95, 123, 170, 105,
                110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 105, 110, 106, 111, 109, 107, 108, 115, 112,
                116, 113, 117, 114, 122, 98, 180, 86, 101, 92, 102, 103, 174, 201, 108, 115, 112, 116, 113, 117, 114,
                93, 94, 121, 84, 175, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 105, 110, 106,
                111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 85, 125, 181, 124, 0, 0, 0, 0, 162, 201, 115, 112,
                116, 113, 117, 114, 0, 0, 0, 0, 0, 177, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114,
                105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 191, 0, 0, 0, 0, 0, 178, 201,
                112, 116, 113, 117, 114, 0, 0, 0, 0, 0, 0, 190, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113,
                117, 114, 0, 0, 193, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 194, 105,
                110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 195, 105, 110, 106, 111, 109, 107,
                108, 115, 112, 116, 113, 117, 114, 0, 0, 173, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113,
                117, 114, 0, 0, 172, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 171, 105,
                110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 196, 105, 110, 106, 111, 109, 107,
                108, 115, 112, 116, 113, 117, 114, 0, 0, 169, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113,
                117, 114, 0, 0, 168, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 167, 105,
                110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 166, 105, 110, 106, 111, 109, 107,
                108, 115, 112, 116, 113, 117, 114, 0, 0, 197, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113,
                117, 114, 0, 0, 164, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 163, 105,
                110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 200, 105, 110, 106, 111, 109, 107,
                108, 115, 112, 116, 113, 117, 114, 0, 0, 161, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113,
                117, 114, 0, 0, 157, 105, 110, 106, 111, 109, 107, 108, 115, 112, 116, 113, 117, 114, 0, 0, 198, 60, 49,
                44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10,
                14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 199, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34,
                33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20,
                189, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9,
                1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 188, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26,
                32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21,
                13, 20, 187, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15,
                7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 186, 49, 44, 48, 37, 47, 43, 39, 28,
                27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16,
                5, 25, 21, 13, 20, 185, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24,
                12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 184, 49, 44, 48, 37, 47,
                43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8,
                22, 17, 16, 5, 25, 21, 13, 20, 183, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3,
                4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 182, 49, 44, 48,
                37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19,
                18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 160, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30,
                29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 159, 49,
                44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10,
                14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 158, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34,
                33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20,
                156, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9,
                1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 155, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26,
                32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21,
                13, 20, 154, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15,
                7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 153, 49, 44, 48, 37, 47, 43, 39, 28,
                27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16,
                5, 25, 21, 13, 20, 152, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24,
                12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 151, 49, 44, 48, 37, 47,
                43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8,
                22, 17, 16, 5, 25, 21, 13, 20, 150, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3,
                4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 149, 49, 44, 48,
                37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19,
                18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 148, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30,
                29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 147, 49,
                44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10,
                14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 146, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34,
                33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20,
                145, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9,
                1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 144, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26,
                32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21,
                13, 20, 143, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15,
                7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 142, 49, 44, 48, 37, 47, 43, 39, 28,
                27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16,
                5, 25, 21, 13, 20, 141, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24,
                12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 140, 49, 44, 48, 37, 47,
                43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8,
                22, 17, 16, 5, 25, 21, 13, 20, 139, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3,
                4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 138, 49, 44, 48,
                37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19,
                18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 137, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30,
                29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 136, 49,
                44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10,
                14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 135, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34,
                33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20,
                134, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9,
                1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 133, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26,
                32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21,
                13, 20, 132, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15,
                7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 131, 49, 44, 48, 37, 47, 43, 39, 28,
                27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16,
                5, 25, 21, 13, 20, 130, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24,
                12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 129, 49, 44, 48, 37, 47,
                43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8,
                22, 17, 16, 5, 25, 21, 13, 20, 128, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3,
                4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 127, 49, 44, 48,
                37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19,
                18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 126, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30,
                29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 120, 49,
                44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10,
                14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 119, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34,
                33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9, 1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20,
                118, 49, 44, 48, 37, 47, 43, 39, 28, 27, 31, 26, 32, 34, 33, 30, 29, 3, 4, 11, 24, 12, 23, 15, 7, 6, 9,
                1, 2, 10, 14, 19, 18, 8, 22, 17, 16, 5, 25, 21, 13, 20, 0
        };
    }

    /**
     * Number of right-hand symbols per rule, indexed by rule index. parse pops this many states
     * and values, and treats zero as an empty rule that pops nothing.
     */
    static class I_yyplentab {

        static final byte[] yyplentab = {
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3,
                3, 3, 2, 3, 3, 3, 3, 3, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 4, 8, 6, 6, 6, 4, 4, 4, 4, 4, 4,
                3, 3, 2
        };
    }

    /**
     * Left-hand symbol per rule, indexed by rule index. It supplies the column for every goto
     * lookup, both in GOTOYYAction and in the unit reductions of normalYYAction.
     */
    static class I_yyplhstab {

        static final short[] yyplhstab = {
                66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66,
                66, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 67, 67, 67, 67, 67, 67, 67, 67, 67,
                67, 67, 67, 67, 67, 67, 67, 84, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85,
                85, 85, 85, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 99, 100, 101, 102, 103, 104, 105, 106,
                107, 86, 86, 108
        };
    }

}
