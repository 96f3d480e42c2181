package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.BinaryExpression.BinaryOperator;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.MemberExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.MethodCallExpression.ODataMethod;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.expression.UnaryExpression;
import com.sybase.odata.producer.expression.UnaryExpression.UnaryOperator;

/**
 * Table-driven shift-reduce parser that turns the token stream of an ODataLexer into an Expression
 * tree. Token codes, state numbers and rule numbers index into each other across the tables, so no
 * table can be edited alone.
 */
final class ODataParser {

  /**
   * Token codes as returned by lexer.getNextToken(). They index bitCheck and ActionTable directly,
   * so changing a value here breaks every table lookup for that token. Codes 0 and 2 are taken by
   * end of input and the error token. Nonterminal codes in RuleLhsTable start at 66, just past the
   * last token.
   */
  public static final short OR = 3;
  public static final short AND = 4;
  public static final short NOT_EQUAL = 5;
  public static final short EQUAL = 6;
  public static final short GREATER_EQUAL = 7;
  public static final short LESS_EQUAL = 8;
  public static final short GREATER_THAN = 9;
  public static final short LESS_THAN = 10;
  public static final short SUBTRACT = 11;
  public static final short ADD = 12;
  public static final short MOD = 13;
  public static final short DIVIDE = 14;
  public static final short MULTIPLY = 15;
  public static final short NOT = 16;
  public static final short NEGATE = 17;
  public static final short CLOSE_PAREN = 18;
  public static final short OPEN_PAREN = 19;
  public static final short BINARY_LITERAL = 20;
  public static final short BOOLEAN_LITERAL = 21;
  public static final short BYTE_LITERAL = 22;
  public static final short DATETIME_LITERAL = 23;
  public static final short DATETIME_OFFSET_LITERAL = 24;
  public static final short DECIMAL_LITERAL = 25;
  public static final short DOUBLE_LITERAL = 26;
  public static final short GUID_LITERAL = 27;
  public static final short INT16_LITERAL = 28;
  public static final short INT32_LITERAL = 29;
  public static final short INT64_LITERAL = 30;
  public static final short IDENTIFIER = 31;
  public static final short NULL_LITERAL = 32;
  public static final short SBYTE_LITERAL = 33;
  public static final short SINGLE_LITERAL = 34;
  public static final short STRING_LITERAL = 35;
  public static final short TIME_LITERAL = 36;
  public static final short COMMA = 37;
  public static final short SLASH = 38;
  public static final short LENGTH_METHOD = 39;
  public static final short ROUND_METHOD = 40;
  public static final short FLOOR_METHOD = 41;
  public static final short CEILING_METHOD = 42;
  public static final short TOUPPER_METHOD = 43;
  public static final short TOLOWER_METHOD = 44;
  public static final short CAST_METHOD = 45;
  public static final short ISOF_METHOD = 46;
  public static final short INDEX_OF_METHOD = 47;
  public static final short STARTS_WITH_METHOD = 48;
  public static final short ENDS_WITH_METHOD = 49;
  public static final short TRIM_METHOD = 50;
  public static final short SUBSTRING_METHOD = 51;
  public static final short SUBSTRING_OF_METHOD = 52;
  public static final short CONCAT_METHOD = 53;
  public static final short YEAR_METHOD = 54;
  public static final short MONTH_METHOD = 55;
  public static final short DAY_METHOD = 56;
  public static final short HOUR_METHOD = 57;
  public static final short MINUTE_METHOD = 58;
  public static final short SECOND_METHOD = 59;
  public static final short TRUE_LITERAL = 60;
  public static final short FALSE_LITERAL = 61;
  public static final short NAN_F_LITERAL = 62;
  public static final short NAN_D_LITERAL = 63;
  public static final short INF_F_LITERAL = 64;
  public static final short INF_D_LITERAL = 65;
  
  /**
   * YYNOACTION marks a state with no default action, which normalAction reports as P_SYNTAX.
   * YYSTART is the state pushed before the first token.
   */
  public static final short YYNOACTION = 0;
  public static final short YYEOFTOKEN = 0;
  public static final short YYERRTOKEN = 2;
  public static final short YYETOKEN = 2;
  public static final short YYSTART = 0;
  /**
   * Shifting into state YYSTOP means the whole input has been accepted; parse() then returns the
   * value at the bottom of the result stack.
   */
  public static final short YYSTOP = 122;
  public static final short YYERR = 201;
  /**
   * Values from normalAction at or above YYUSED are reductions, not states: rule = value - YYUSED.
   * State numbers must stay below it.
   */
  public static final short YYUSED = 202;
  private static final int P_OK = 1;
  private static final int P_SYNTAX = 3;
  /**
   * Action encoding: bit 15 set means reduce, bit 14 additionally marks a unit reduction that
   * normalAction follows in place, and the low 14 bits hold the rule index. For example 32838 =
   * 32768 + 70 is a plain reduction by rule 70. An entry without bit 15 is the state to shift to.
   */
  private static final int RAW_REDUCTION = 32768;
  private static final int RAW_UNIT_REDUCTION = 16384;
  private static final int RAW_MASK = 16383;
  /**
   * Initial stack capacity. Deeper nesting grows both stacks by DEPTH_INCREMENT at a time.
   */
  private static final int MAX_DEPTH = 500;
  private static final int DEPTH_INCREMENT = 100;

  private ODataLexer lexer;

  /**
   * One entry per state, used when the token has no explicit entry for that state. 0 means a
   * syntax error. Every other entry here has the reduction bit set, so the default is always a
   * reduction.
   */
  static class DefaultActionTable {
    static final int[] defaultAction = {
        0, 32838, 32841, 32833, 32831, 32821, 32830, 32826, 32835, 32825, 32839,
        32837, 32823, 32828, 32834, 32827, 32822, 32832, 32840, 32836, 32829, 32824, 32787, 32784, 32782, 32778,
        32780, 32785, 32781, 32783, 32786, 32779, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32769, 32770, 32777,
        32776, 32775, 32768, 0, 32774, 32773, 32772, 32771, 0, 0, 0, 0, 0, 0, 0, 32819, 32809, 32814, 32808,
        32820, 32813, 0, 32810, 0, 32818, 32807, 32816, 32811, 0, 32806, 32804, 32805, 32812, 32817, 32815, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32803, 32796, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 32866, 0, 32865, 32864, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        32797, 32792, 32794, 32790, 32802, 32799, 32795, 32791, 32788, 32801, 32793, 32798, 32800, 32789, 0,
        32860, 32862, 32858, 0, 0, 32853, 0, 32861, 0, 32859, 0, 32863, 0, 0, 32846, 32843, 32844, 32842, 32847,
        32845, 0, 0, 0, 0, 0, 0, 0, 0, 32857, 32856, 32852, 0, 32855, 32848, 32849, 32850, 32851, 0, 32854, 0
    };
  }

  /**
   * Per state, the index in bitCheck where that state's token bitmap starts. States with the same
   * set of explicit tokens share a base, which is why most entries repeat.
   */
  static class BitBaseTable {
    static final short[] bitBase = {
        0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 14, 8, 8, 8,
        8, 14, 8, 8, 8, 8, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 8, 8, 8, 8, 8, 8, 22, 8, 8, 8, 8,
        22, 22, 22, 22, 22, 22, 22, 8, 8, 8, 8, 8, 8, 0, 8, 0, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 32, 39, 39, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 49, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 8, 0, 8, 8, 59, 49, 49, 49, 59, 59, 49, 59, 49, 59, 49, 59, 49, 59, 59, 49, 49, 49, 49, 49, 49, 8,
        68, 77, 87, 96, 105, 87, 87, 115, 124, 133, 142, 8, 152, 0, 8, 8, 8, 0, 0, 8, 0, 8, 0, 8, 0, 8, 0, 0, 8,
        8, 8, 8, 8, 8, 49, 49, 49, 162, 49, 49, 49, 49, 8, 8, 8, 0, 8, 8, 8, 8, 8, 49, 8, 8
    };
  }

  /**
   * Packed bitmaps, eight tokens per entry: token t of a state is bit (t & 7) of entry
   * bitBase[state] + (t >> 3). For token 29 that is bit 5 (mask 32) of entry base + 3. A set bit
   * means ActionTable holds an explicit action for that state and token.
   */
  static class BitCheckTable {
    static final short[] bitCheck = {
        0, 0, 251, 255, 159, 255, 255, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0,
        0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 249, 255, 0, 0, 0, 0, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0, 0, 248, 255, 4, 0,
        0, 0, 0, 0, 0, 0, 248, 255, 0, 0, 32, 0, 0, 0, 0, 0, 252, 0, 0, 0, 0, 0, 0, 0, 0, 254, 0, 0, 0, 0, 0, 0,
        0, 0, 128, 255, 0, 0, 0, 0, 0, 0, 0, 0, 192, 0, 0, 0, 0, 0, 0, 0, 0, 240, 0, 0, 0, 0, 0, 0, 0, 0, 224,
        255, 0, 0, 0, 0, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0, 0, 0, 0, 255, 0, 0, 0, 0, 0, 0, 0, 0, 224, 0, 0, 0, 0,
        0, 0, 0, 0, 240, 255, 0, 0, 0, 0, 0, 0, 0, 0, 248, 255, 4, 0, 32, 0, 0, 0, 0, 0
    };
  }
  
  /**
   * Per state, the offset added to a token code to find its explicit action in ActionTable. It is
   * consulted only when the bitCheck bit is set, because rows of different states overlap.
   */
  static class ActionBaseTable {
    static final short[] actionBase = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 116, 0,
        0, 0, 0, 144, 0, 0, 0, 0, 73, 72, 71, 86, 68, 67, 115, 70, 74, 85, 87, 19, 134, 0, 0, 0, 0, 0, 0, 133,
        0, 0, 0, 0, 116, 118, 119, 120, 121, 122, 132, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 505, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 201, 457, 441, 425, 57, 70, 377, 105, 345, 118, 313, 153, 281, 166, 0,
        166, 118, 70, 0, 249, 473, 0, 229, 182, 0, 0, 0, 88, 0, 0, 0, 135, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 329, 265, 297, 214, 361, 393, 409, 489, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        521, 0, 0
    };
  }

  /**
   * Per state, the offset added to a nonterminal code to find the goto target in ActionTable.
   */
  static class GotoBaseTable {
    static final short[] gotoBase = {
        474, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 2406, 0, 2364, 0, 0, 0, 0, 2322, 0, 0, 0, 0, 0, 0, 0, 101, 99, 2280, 2238,
        2196, 2154, 2112, 2070, 2028, 1986, 1944, 1902, 1860, 1818, 1776, 1734, 1692, 1650, 1608, 1566, 1524,
        1482, 1440, 0, 0, 0, 1398, 1356, 1314, 1272, 1230, 1188, 1146, 1104, 1062, 1020, 978, 936, 0, 894, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        852, 0, 0, 0, 810, 768, 0, 726, 0, 684, 0, 642, 0, 600, 558, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 516, 0, 0, 0, 0, 0, 0, 0, 0
    };
  }

  /**
   * Shared storage for explicit actions and goto targets, addressed by actionBase or gotoBase plus
   * a symbol code. Rows of different states overlap, so an entry means something only when reached
   * through those bases.
   */
  static class ActionTable {
    static final int[] action = {
        122, 0, 0, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 76,
        71, 179, 69, 78, 79, 77, 73, 66, 64, 70, 75, 80, 68, 65, 67, 82, 74, 81, 72, 63, 175, 97, 60, 58, 62,
        59, 57, 61, 41, 43, 51, 56, 37, 38, 39, 36, 32, 35, 42, 33, 40, 34, 44, 123, 117, 116, 112, 115, 119,
        111, 110, 114, 120, 113, 118, 121, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 91,
        90, 178, 93, 88, 87, 86, 94, 165, 201, 119, 111, 110, 114, 120, 113, 118, 121, 95, 89, 96, 166, 123,
        117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 123, 117, 116, 112, 115, 119, 111, 110, 114,
        120, 113, 118, 121, 92, 100, 177, 101, 102, 103, 104, 105, 168, 201, 111, 110, 114, 120, 113, 118, 121,
        106, 99, 98, 84, 170, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 123, 117, 116,
        112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 85, 125, 176, 124, 0, 0, 0, 0, 172, 201, 110, 114,
        120, 113, 118, 121, 0, 0, 0, 0, 0, 174, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121,
        123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 194, 0, 0, 0, 0, 0, 161, 201,
        114, 120, 113, 118, 121, 0, 0, 0, 0, 0, 0, 193, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113,
        118, 121, 0, 0, 180, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 191, 123,
        117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 173, 123, 117, 116, 112, 115, 119,
        111, 110, 114, 120, 113, 118, 121, 0, 0, 192, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113,
        118, 121, 0, 0, 171, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 190, 123,
        117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 169, 123, 117, 116, 112, 115, 119,
        111, 110, 114, 120, 113, 118, 121, 0, 0, 195, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113,
        118, 121, 0, 0, 167, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 196, 123,
        117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 197, 123, 117, 116, 112, 115, 119,
        111, 110, 114, 120, 113, 118, 121, 0, 0, 164, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113,
        118, 121, 0, 0, 163, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 162, 123,
        117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 181, 123, 117, 116, 112, 115, 119,
        111, 110, 114, 120, 113, 118, 121, 0, 0, 198, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113,
        118, 121, 0, 0, 147, 123, 117, 116, 112, 115, 119, 111, 110, 114, 120, 113, 118, 121, 0, 0, 200, 83, 50,
        45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13,
        20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 199, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26,
        28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2,
        189, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9,
        7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 188, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47,
        25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1,
        10, 18, 2, 187, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16,
        12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 186, 50, 45, 46, 55, 54, 53, 52, 49,
        48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19,
        11, 1, 10, 18, 2, 185, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22,
        5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 184, 50, 45, 46, 55, 54, 53,
        52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3,
        14, 8, 19, 11, 1, 10, 18, 2, 183, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23,
        27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 182, 50, 45, 46,
        55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6,
        4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 160, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24,
        29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 159, 50,
        45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13,
        20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 158, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26,
        28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2,
        157, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9,
        7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 156, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47,
        25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1,
        10, 18, 2, 155, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16,
        12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 154, 50, 45, 46, 55, 54, 53, 52, 49,
        48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19,
        11, 1, 10, 18, 2, 153, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22,
        5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 152, 50, 45, 46, 55, 54, 53,
        52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3,
        14, 8, 19, 11, 1, 10, 18, 2, 151, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23,
        27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 150, 50, 45, 46,
        55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6,
        4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 149, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24,
        29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 148, 50,
        45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13,
        20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 146, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26,
        28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2,
        145, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9,
        7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 144, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47,
        25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1,
        10, 18, 2, 143, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16,
        12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 142, 50, 45, 46, 55, 54, 53, 52, 49,
        48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19,
        11, 1, 10, 18, 2, 141, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22,
        5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 140, 50, 45, 46, 55, 54, 53,
        52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3,
        14, 8, 19, 11, 1, 10, 18, 2, 139, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23,
        27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 138, 50, 45, 46,
        55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6,
        4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 137, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24,
        29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 136, 50,
        45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13,
        20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 135, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26,
        28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2,
        134, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9,
        7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 133, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47,
        25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1,
        10, 18, 2, 132, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16,
        12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 131, 50, 45, 46, 55, 54, 53, 52, 49,
        48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19,
        11, 1, 10, 18, 2, 130, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22,
        5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 129, 50, 45, 46, 55, 54, 53,
        52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3,
        14, 8, 19, 11, 1, 10, 18, 2, 128, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23,
        27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 127, 50, 45, 46,
        55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6,
        4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 126, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24,
        29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 109, 50,
        45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13,
        20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 108, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26,
        28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9, 7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2,
        107, 50, 45, 46, 55, 54, 53, 52, 49, 48, 47, 25, 31, 26, 28, 24, 29, 23, 27, 30, 22, 5, 16, 12, 21, 9,
        7, 15, 13, 20, 6, 4, 17, 3, 14, 8, 19, 11, 1, 10, 18, 2, 0
    };
  }
  
  /**
   * Number of right-hand-side symbols per rule, which is how many entries a reduction pops from
   * both stacks. Rule 20 (expression AND expression) has 3. Rule 86, the three-argument substring,
   * has 8 once parentheses and commas are counted.
   */
  static class RuleLengthTable {
    static final byte[] ruleLength = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3,
        3, 3, 2, 3, 3, 3, 3, 3, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 4, 8, 6, 6, 6, 4, 4, 4, 4, 4, 4,
        3, 3, 2
    };
  }

  /**
   * Left-hand-side nonterminal per rule, used to pick the goto after a reduction. Rules 96 and 97
   * share 86 (qualifiedName), and rules 86 and 87 share one code, so both substring forms lead to
   * the same goto.
   */
  static class RuleLhsTable {
    static final short[] ruleLhs = {
        66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66,
        66, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 67, 67, 67, 67, 67, 67, 67, 67, 67,
        67, 67, 67, 67, 67, 67, 67, 84, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85,
        85, 85, 85, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 99, 100, 101, 102, 103, 104, 105, 106,
        107, 86, 86, 108
    };
  }

  /**
   * The lexer supplies tokens, token values and syntax error reporting. parse() keeps its stacks
   * local, so the only state carried between calls is the lexer's.
   */
  ODataParser(ODataLexer lexer) {
    this.lexer = lexer;
  }

  /**
   * Runs the shift-reduce loop until the input is accepted. stateStack[i + 1] is the state entered
   * for the symbol whose value is resultStack[i], so for every rule that pushes a value both tops
   * move together. After a pop, resultStack[resultStackTop + k] is the k-th symbol of the rule's
   * right-hand side.
   */
  Expression parse() throws ODataException {

    int[] stateStack = new int[MAX_DEPTH];
    int resultStackTop = 0;
    int stateStackTop = 0;
    // Out-parameter for normalAction, holding either a state to shift to or YYUSED + rule.
    int[] resultState = new int[1];
    short nextToken = lexer.getNextToken();
    Expression[] resultStack = new Expression[MAX_DEPTH];
    Expression resultVal = null;
    stateStack[0] = 0;

    while (true) {
      int action =
          normalAction(nextToken, stateStackTop, stateStack, resultState);
      int nextState = resultState[0];
      // Any result other than P_OK is handed to the lexer's error reporting.
      if (action != P_OK) {
        lexer.syntaxError();
      }

      if (nextState < YYUSED) {
        if (nextState == YYSTOP) {
          // The bottom entry is the value of the complete expression.
          return (Expression)resultStack[0];
        }

        // Grow before the pre-increment below so index stateStackTop + 1 exists. Both stacks grow
        // together because resultStackTop never runs ahead of stateStackTop, so this one check
        // covers both.
        if (stateStackTop >= stateStack.length - 1) {
          stateStack = enlargeStateStack(stateStack);
          resultStack = enlargeResultStack(resultStack);
        }

        stateStack[++stateStackTop] = nextState;
        // Every shifted token keeps its value, operators and punctuation included; the reductions
        // read offsets from operator and method-name tokens.
        resultStack[resultStackTop++] = lexer.getTokenValue();
        nextToken = lexer.getNextToken();
      } else {
        int ruleIndex = nextState - YYUSED;
        byte rhsLength = RuleLengthTable.ruleLength[ruleIndex];
        if (rhsLength != 0) {
          // Pop the right-hand side from both stacks; the new top state is the one the goto is
          // taken from.
          stateStackTop -= rhsLength;
          resultStackTop -= rhsLength;

          // Popping below the start state leaves no state to take the goto from, so stop with an
          // error before indexing below zero.
          if (stateStackTop < 0) {
            fatalParserError();
          }
        } else {
          // An empty rule pops nothing, but the goto below still pushes a state, so make room
          // first.
          if (stateStackTop >= stateStack.length - 1) {
            stateStack = enlargeStateStack(stateStack);
            resultStack = enlargeResultStack(resultStack);
          }
        }
        // Push the goto target for the rule's left-hand side first; the value goes on the result
        // stack after the switch.
        int nextGoto = gotoAction(stateStackTop, stateStack, ruleIndex);
        stateStack[++stateStackTop] = nextGoto;

        switch (ruleIndex) {
          // Rules that pass their single value through.
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 36:
          case 37:
          case 38:
          case 39:
          case 40:
          case 41:
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
          case 47:
          case 48:
          case 49:
          case 50:
          case 51:
          case 52:
          case 53:
          case 54:
          case 55:
          case 56:
          case 57:
          case 58:
          case 59:
          case 60:
          case 61:
          case 62:
          case 63:
          case 64:
          case 65:
          case 66:
          case 67:
          case 68:
          case 69:
          case 70:
          case 71:
          case 72:
          case 73: {
            // With the right-hand side popped, resultStack[resultStackTop] is the value of the
            // rule's only symbol.
            resultVal = resultStack[resultStackTop + 0];
            break;
          }

          // 20. operation : expression AND expression
          case 20: {
            // Operands sit at positions 0 and 2. The node's offset is the operator token's offset
            // at position 1, not the left operand's; the other binary cases follow the same
            // layout.
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.AND,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 21. operation : expression OR expression
          case 21: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.OR,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 22. operation : expression EQUAL expression
          case 22: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.EQUAL,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 23. operation : expression NOT_EQUAL expression
          case 23: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.NOT_EQUAL,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 24. operation : expression LESS_THAN expression
          case 24: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.LESS_THAN,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 25. operation : expression LESS_EQUAL expression
          case 25: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.LESS_EQUAL,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 26. operation : expression GREATER_THAN expression
          case 26: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.GREATER_THAN,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 27. operation : expression GREATER_EQUAL expression
          case 27: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.GREATER_EQUAL,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 28. operation : NOT expression
          case 28: {
            // The offset is taken from the NOT token at position 0.
            resultVal = new UnaryExpression(
                UnaryOperator.NOT,
                (Expression) resultStack[resultStackTop + 1],
                resultStack[resultStackTop + 0].getOffset());
            break;
          }
          // 29. operation : OPEN_PAREN expression CLOSE_PAREN
          case 29: {
            // The parentheses are kept as a node, positioned at the opening parenthesis.
            resultVal = new ParenExpression(
                (Expression) resultStack[resultStackTop + 1],
                resultStack[resultStackTop + 0].getOffset());
            break;
          }
          // 30. operation : expression ADD expression
          case 30: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.ADD,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 31. operation : expression SUBTRACT expression
          case 31: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.SUBTRACT,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 32. operation : expression MULTIPLY expression
          case 32: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.MULTIPLY,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 33. operation : expression DIVIDE expression
          case 33: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.DIVIDE,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 34. operation : expression MOD expression
          case 34: {
            resultVal = new BinaryExpression(
                (Expression) resultStack[resultStackTop + 0],
                BinaryOperator.MOD,
                (Expression) resultStack[resultStackTop + 2],
                resultStack[resultStackTop + 1].getOffset());
            break;
          }
          // 35. operation : NEGATE expression
          case 35: {
            resultVal = new UnaryExpression(
                UnaryOperator.NEGATE,
                (Expression) resultStack[resultStackTop + 1],
                resultStack[resultStackTop + 0].getOffset());
            break;
          }
          // 74. operation:
          // LENGTH_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 74: {
            // Method calls take their offset from the method-name token at position 0. Arguments
            // sit at even positions 2, 4 and 6, because OPEN_PAREN and each COMMA occupy the odd
            // ones.
            resultVal = new MethodCallExpression(
                ODataMethod.LENGTH,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 75. operation:
          // ROUND_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 75: {
            resultVal = new MethodCallExpression(
                ODataMethod.ROUND,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 76. operation:
          // CEILING_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 76: {
            resultVal = new MethodCallExpression(
                ODataMethod.CEILING,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 77. operation:
          // FLOOR_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 77: {
            resultVal = new MethodCallExpression(
                ODataMethod.FLOOR,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 78. operation:
          // TOUPPER_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 78: {
            resultVal = new MethodCallExpression(
                ODataMethod.TOUPPER,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 79. operation:
          // TOLOWER_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 79: {
            resultVal = new MethodCallExpression(
                ODataMethod.TOLOWER,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 80. operation:
          // CAST_METHOD OPEN_PAREN
          // expression COMMA qualifiedName CLOSE_PAREN
          case 80: {
            // The second argument is the qualifiedName built by rules 96 and 97.
            resultVal = new MethodCallExpression(
                ODataMethod.CAST,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4]);
            break;
          }
          // 81. operation:
          // ISOF_METHOD OPEN_PAREN
          // expression COMMA qualifiedName CLOSE_PAREN
          case 81: {
            resultVal = new MethodCallExpression(
                ODataMethod.ISOF,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4]);
            break;
          }
          // 82. operation:
          // INDEX_OF_METHOD OPEN_PAREN
          // expression COMMA expression CLOSE_PAREN
          case 82: {
            resultVal = new MethodCallExpression(
                ODataMethod.INDEX_OF,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4]);
            break;
          }
          // 83. operation:
          // STARTS_WITH_METHOD OPEN_PAREN
          // expression COMMA expression CLOSE_PAREN
          case 83: {
            resultVal = new MethodCallExpression(
                ODataMethod.STARTS_WITH,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4]);
            break;
          }
          // 84. operation:
          // ENDS_WITH_METHOD OPEN_PAREN
          // expression COMMA expression CLOSE_PAREN
          case 84: {
            resultVal = new MethodCallExpression(
                ODataMethod.ENDS_WITH,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4]);
            break;
          }
          // 85. operation:
          // TRIM_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 85: {
            resultVal = new MethodCallExpression(
                ODataMethod.TRIM,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 86. operation:
          // SUBSTRING_METHOD OPEN_PAREN
          // expression COMMA expression COMMA expression CLOSE_PAREN
          case 86: {
            // Rules 86 and 87 both yield SUBSTRING, with three and two arguments.
            resultVal = new MethodCallExpression(
                ODataMethod.SUBSTRING,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4],
                (Expression) resultStack[resultStackTop + 6]);
            break;
          }
          // 87. operation:
          // SUBSTRING_METHOD OPEN_PAREN
          // expression COMMA expression CLOSE_PAREN
          case 87: {
            resultVal = new MethodCallExpression(
                ODataMethod.SUBSTRING,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4]);
            break;
          }
          // 88. operation:
          // SUBSTRING_OF_METHOD OPEN_PAREN
          // expression COMMA expression CLOSE_PAREN
          case 88: {
            resultVal = new MethodCallExpression(
                ODataMethod.SUBSTRING_OF,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4]);
            break;
          }
          // 89. operation:
          // CONCAT_METHOD OPEN_PAREN
          // expression COMMA expression CLOSE_PAREN
          case 89: {
            resultVal = new MethodCallExpression(
                ODataMethod.CONCAT,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2],
                (Expression) resultStack[resultStackTop + 4]);
            break;
          }
          // 90. operation:
          // YEAR_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 90: {
            resultVal = new MethodCallExpression(
                ODataMethod.YEAR,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 91. operation:
          // MONTH_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 91: {
            resultVal = new MethodCallExpression(
                ODataMethod.MONTH,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 92. operation: DAY_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 92: {
            resultVal = new MethodCallExpression(
                ODataMethod.DAY,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 93. operation: HOUR_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 93: {
            resultVal = new MethodCallExpression(
                ODataMethod.HOUR,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 94. operation:
          // MINUTE_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 94: {
            resultVal = new MethodCallExpression(
                ODataMethod.MINUTE,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 95. operation:
          // SECOND_METHOD OPEN_PAREN
          // expression CLOSE_PAREN
          case 95: {
            resultVal = new MethodCallExpression(
                ODataMethod.SECOND,
                resultStack[resultStackTop + 0].getOffset(),
                (Expression) resultStack[resultStackTop + 2]);
            break;
          }
          // 96. qualifiedName:
          // IDENTIFIER SLASH memberName
          case 96: {
            // Both sides must be IdentifierExpression values; anything else fails the casts with a
            // ClassCastException.
            resultVal = new MemberExpression(
                (IdentifierExpression) resultStack[resultStackTop + 0],
                (IdentifierExpression) resultStack[resultStackTop + 2]);
            break;
          }
          // 97. qualifiedName:
          // qualifiedName SLASH memberName
          case 97: {
            ((MemberExpression) resultStack[resultStackTop + 0])
                .addProperty((IdentifierExpression) resultStack[resultStackTop + 2]);
            // The MemberExpression just extended by addProperty is pushed again. So a/b/c gives
            // one node built from a and b with c appended, not nested members.
            resultVal = resultStack[resultStackTop + 0];
            break;
          }
          // Rules without a case here push no value. The goto state is already pushed, but
          // resultStackTop stays where the pop left it.
          default: {
            continue;
          }
        }
        // Push the reduced value where the right-hand side started.
        resultStack[resultStackTop++] = resultVal;
      }
    }
  }

  /**
   * Looks up the action for token in the state on top of the stack. Returns P_OK with shift[0] set
   * to a state to shift to, or to YYUSED + rule for a reduction. Returns P_SYNTAX when the state
   * has neither an explicit entry nor a default. May rewrite the top of stateStack while following
   * unit reductions.
   */
  private static int normalAction(int token, int stateStackTop,
                                  int[] stateStack, int[] shift) {

    int curState = stateStack[stateStackTop];

    while (true) {

      int action;
      // Test the token's bit in this state's bitmap; only a set bit makes the ActionTable entry
      // valid for this state.
      if (0 == (BitCheckTable.bitCheck[
          (token >> 3) + BitBaseTable.bitBase[curState]
      ]
          & (1 << (token & 7)))) {
        action = DefaultActionTable.defaultAction[curState];
        if (action == YYNOACTION) {
          return P_SYNTAX;
        }
      } else {
        action =
            ActionTable.action[token +
                ActionBaseTable.actionBase[curState]];
      }

      if ((action & RAW_REDUCTION) == 0) {
        shift[0] = action;
        return P_OK;
      }

      int size = action & RAW_MASK;

      // Ordinary reductions go back to parse(), which pops the rule and runs its case.
      if ((action & RAW_UNIT_REDUCTION) == 0) {
        shift[0] = YYUSED + size;
        return P_OK;
      }

      // Unit reduction: follow the goto in place and look again.
      int lhsSymbol = RuleLhsTable.ruleLhs[size];

      // The unit rule's one symbol is on top, so the goto comes from the state beneath it and
      // overwrites the top entry. The stack height and the result stack stay as they are, and no
      // case in parse() runs, so the symbol's value passes through unchanged.
      stateStack[stateStackTop] =
          curState =
              ActionTable.action[lhsSymbol +
                  GotoBaseTable.gotoBase[stateStack
                      [stateStackTop - 1]]];
    }
  }

  /**
   * Returns the state to enter after reducing by ruleIndex. It uses the state now on top, after
   * the pop, and the value read from RuleLhsTable, which is the rule's left-hand side.
   */
  private int gotoAction(int stateStackTop, int[] stateStack,
                         int ruleIndex) {
    int state = stateStack[stateStackTop];
    short rhsSymbol = RuleLhsTable.ruleLhs[ruleIndex];

    int gotoState =
        ActionTable.action[rhsSymbol +
            GotoBaseTable.gotoBase[state]];
    return gotoState;
  }

  /**
   * Raised when a reduction would pop past the start state.
   */
  private void fatalParserError() throws ODataException {
    throw new ODataException(30104);
  }

  /**
   * Returns a copy with DEPTH_INCREMENT more slots. The caller must assign it back, since the old
   * array keeps its size.
   */
  private int[] enlargeStateStack(int[] oldStack) {
    int[] newStack = new int[oldStack.length + DEPTH_INCREMENT];
    for (int i = 0; i < oldStack.length; i++) {
      newStack[i] = oldStack[i];
    }
    return newStack;
  }

  /**
   * Same growth for the result stack, which must grow in step with the state stack.
   */
  private Expression[] enlargeResultStack(Expression[] oldStack) {
    Expression[] newStack =
        new Expression[oldStack.length + DEPTH_INCREMENT];
    for (int i = 0; i < oldStack.length; i++) {
      newStack[i] = oldStack[i];
    }
    return newStack;
  }

}
