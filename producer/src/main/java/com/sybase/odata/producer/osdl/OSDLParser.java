package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.SOMultiplicity;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerMessage;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Parser class for the OData service definition language (OSDL).
 */
final class OSDLParser {

    /**
     * Terminal codes returned by the lexer. The tables index bits and action slots by these
     * values, so they must match both the lexer and the tables. Codes 0 and 2 are end of input and
     * the error token, and the left-hand-side codes in yyplhstab start at 32, just above the last
     * terminal.
     */
    public static final short OPEN_BRACE              = 3;
    public static final short CLOSE_BRACE             = 4;
    public static final short OPEN_PAREN              = 5;
    public static final short CLOSE_PAREN             = 6;
    public static final short DOT                     = 7;
    public static final short COMMA                   = 8;
    public static final short SEMI_COLON              = 9;
    public static final short STRING                  = 10;
    public static final short SERVICE                 = 11;
    public static final short NAMESPACE               = 12;
    public static final short KEYS                    = 13;
    public static final short AS                      = 14;
    public static final short WITH                    = 15;
    public static final short WITHOUT                 = 16;
    public static final short ASSOCIATION             = 17;
    public static final short DEPENDENT               = 18;
    public static final short MULTIPLICITY            = 19;
    public static final short PRINCIPAL               = 20;
    public static final short NAVIGATES               = 21;
    public static final short FROM                    = 22;
    public static final short ENTITY                  = 23;
    public static final short OVER                    = 24;
    public static final short GENERATE                = 25;
    public static final short LOCAL                   = 26;
    public static final short CONCURRENCYTOKEN        = 27;
    public static final short SERVICEOP               = 28;
    public static final short GET                     = 29;
    public static final short POST                    = 30;
    public static final short RETURNS                 = 31;

    /**
     * YYNOACTION marks a state with no default, so an unlisted token there is a syntax error.
     * YYSTART is the state pushed before the first token, and shifting into YYSTOP ends the loop
     * in parse. YYUSED equals the number of states (yydefaction has entries 0 to 104), so a
     * smaller value is a state to shift into and a value at or above it is a rule number plus
     * YYUSED.
     */
    public static final short YYNOACTION    =     0;
    public static final short YYEOFTOKEN    =     0;
    public static final short YYERRTOKEN    =     2;
    public static final short YYETOKEN      =     2;
    public static final short YYSTART       =     0;
    public static final short YYSTOP        =     3;
    public static final short YYERR         =    104;
    public static final short YYUSED        =    105;

    /**
     * Default action per state, used when the lookahead has no explicit entry. Zero means there is
     * none. Otherwise the value is RAW_REDUCTION plus a rule number; for example, 32816 = 0x8000 +
     * 48 reduces rule 48.
     */
    static class I_yydefaction {
       static final int [] yydefaction= {
        /*    0 Action: */      0,
        /*    1 Action: */      0,
        /*    2 Action: */      0,
        /*    3 Action: */  32816,
        /*    4 Action: */  32769,
        /*    5 Action: */      0,
        /*    6 Action: */      0,
        /*    7 Action: */      0,
        /*    8 Action: */  32770,
        /*    9 Action: */  32768,
        /*   10 Action: */      0,
        /*   11 Action: */  32790,
        /*   12 Action: */      0,
        /*   13 Action: */      0,
        /*   14 Action: */  32773,
        /*   15 Action: */      0,
        /*   16 Action: */      0,
        /*   17 Action: */  32772,
        /*   18 Action: */      0,
        /*   19 Action: */      0,
        /*   20 Action: */      0,
        /*   21 Action: */      0,
        /*   22 Action: */      0,
        /*   23 Action: */      0,
        /*   24 Action: */  32782,
        /*   25 Action: */      0,
        /*   26 Action: */  32777,
        /*   27 Action: */  32776,
        /*   28 Action: */  32774,
        /*   29 Action: */  32771,
        /*   30 Action: */  32775,
        /*   31 Action: */      0,
        /*   32 Action: */      0,
        /*   33 Action: */      0,
        /*   34 Action: */      0,
        /*   35 Action: */  32793,
        /*   36 Action: */  32798,
        /*   37 Action: */      0,
        /*   38 Action: */  32794,
        /*   39 Action: */      0,
        /*   40 Action: */  32785,
        /*   41 Action: */      0,
        /*   42 Action: */      0,
        /*   43 Action: */  32791,
        /*   44 Action: */  32812,
        /*   45 Action: */      0,
        /*   46 Action: */  32812,
        /*   47 Action: */  32779,
        /*   48 Action: */      0,
        /*   49 Action: */  32792,
        /*   50 Action: */      0,
        /*   51 Action: */  32795,
        /*   52 Action: */      0,
        /*   53 Action: */      0,
        /*   54 Action: */  32808,
        /*   55 Action: */      0,
        /*   56 Action: */  32783,
        /*   57 Action: */  32784,
        /*   58 Action: */  32814,
        /*   59 Action: */      0,
        /*   60 Action: */      0,
        /*   61 Action: */  32814,
        /*   62 Action: */  32780,
        /*   63 Action: */      0,
        /*   64 Action: */  32796,
        /*   65 Action: */      0,
        /*   66 Action: */      0,
        /*   67 Action: */  32788,
        /*   68 Action: */  32800,
        /*   69 Action: */      0,
        /*   70 Action: */  32786,
        /*   71 Action: */      0,
        /*   72 Action: */  32811,
        /*   73 Action: */      0,
        /*   74 Action: */  32813,
        /*   75 Action: */  32781,
        /*   76 Action: */  32810,
        /*   77 Action: */      0,
        /*   78 Action: */  32797,
        /*   79 Action: */  32804,
        /*   80 Action: */      0,
        /*   81 Action: */  32778,
        /*   82 Action: */      0,
        /*   83 Action: */  32809,
        /*   84 Action: */      0,
        /*   85 Action: */      0,
        /*   86 Action: */      0,
        /*   87 Action: */  32789,
        /*   88 Action: */      0,
        /*   89 Action: */  32787,
        /*   90 Action: */  32815,
        /*   91 Action: */      0,
        /*   92 Action: */      0,
        /*   93 Action: */  32802,
        /*   94 Action: */      0,
        /*   95 Action: */  32799,
        /*   96 Action: */  32801,
        /*   97 Action: */      0,
        /*   98 Action: */      0,
        /*   99 Action: */  32803,
        /*  100 Action: */  32805,
        /*  101 Action: */      0,
        /*  102 Action: */  32806,
        /*  103 Action: */  32807,
        /*  104 Action: */      0
      };

    }

    /**
     * Per-state offset into yybitcheck. Many states share a base, so rows overlap and an entry
     * cannot be changed for one state alone.
     */
    static class I_yybitbase {
      static final short [] yybitbase =   {
        /*    0 Base: */      0,
        /*    1 Base: */      5,
        /*    2 Base: */     10,
        /*    3 Base: */     12,
        /*    4 Base: */     12,
        /*    5 Base: */     16,
        /*    6 Base: */     21,
        /*    7 Base: */     26,
        /*    8 Base: */     12,
        /*    9 Base: */     12,
        /*   10 Base: */     30,
        /*   11 Base: */     34,
        /*   12 Base: */     38,
        /*   13 Base: */     38,
        /*   14 Base: */     42,
        /*   15 Base: */     11,
        /*   16 Base: */     38,
        /*   17 Base: */     12,
        /*   18 Base: */     46,
        /*   19 Base: */     51,
        /*   20 Base: */     16,
        /*   21 Base: */     16,
        /*   22 Base: */     15,
        /*   23 Base: */     16,
        /*   24 Base: */     55,
        /*   25 Base: */     16,
        /*   26 Base: */     12,
        /*   27 Base: */     12,
        /*   28 Base: */     12,
        /*   29 Base: */     12,
        /*   30 Base: */     12,
        /*   31 Base: */     16,
        /*   32 Base: */     16,
        /*   33 Base: */     16,
        /*   34 Base: */     51,
        /*   35 Base: */     12,
        /*   36 Base: */      2,
        /*   37 Base: */     16,
        /*   38 Base: */     12,
        /*   39 Base: */     60,
        /*   40 Base: */     59,
        /*   41 Base: */     60,
        /*   42 Base: */     60,
        /*   43 Base: */     12,
        /*   44 Base: */     34,
        /*   45 Base: */     51,
        /*   46 Base: */     34,
        /*   47 Base: */     12,
        /*   48 Base: */     16,
        /*   49 Base: */     12,
        /*   50 Base: */     16,
        /*   51 Base: */     12,
        /*   52 Base: */     19,
        /*   53 Base: */     16,
        /*   54 Base: */     18,
        /*   55 Base: */     65,
        /*   56 Base: */     12,
        /*   57 Base: */     12,
        /*   58 Base: */     69,
        /*   59 Base: */     16,
        /*   60 Base: */     16,
        /*   61 Base: */     69,
        /*   62 Base: */     12,
        /*   63 Base: */     30,
        /*   64 Base: */     12,
        /*   65 Base: */     16,
        /*   66 Base: */     74,
        /*   67 Base: */      4,
        /*   68 Base: */     58,
        /*   69 Base: */     60,
        /*   70 Base: */     12,
        /*   71 Base: */     14,
        /*   72 Base: */     12,
        /*   73 Base: */     19,
        /*   74 Base: */     12,
        /*   75 Base: */     12,
        /*   76 Base: */     12,
        /*   77 Base: */     60,
        /*   78 Base: */     12,
        /*   79 Base: */     12,
        /*   80 Base: */     16,
        /*   81 Base: */     12,
        /*   82 Base: */     60,
        /*   83 Base: */     12,
        /*   84 Base: */     16,
        /*   85 Base: */     16,
        /*   86 Base: */     15,
        /*   87 Base: */     12,
        /*   88 Base: */     16,
        /*   89 Base: */     12,
        /*   90 Base: */     12,
        /*   91 Base: */     60,
        /*   92 Base: */     74,
        /*   93 Base: */      4,
        /*   94 Base: */     34,
        /*   95 Base: */     12,
        /*   96 Base: */     12,
        /*   97 Base: */     16,
        /*   98 Base: */     16,
        /*   99 Base: */     12,
        /*  100 Base: */     33,
        /*  101 Base: */     77,
        /*  102 Base: */     12,
        /*  103 Base: */     12,
        /*  104 Base: */     12
      };
    }

    /**
     * Bit set of the terminals that have an explicit action: byte token >> 3 of the state's row,
     * bit token & 7. A set bit means yyaction holds the entry; a clear bit sends the lookup to
     * yydefaction.
     */
    static class I_yybitcheck {
      static final short [] yybitcheck =   {
        /*    0 Check: */      0,
        /*    1 Check: */      8,
        /*    2 Check: */      0,
        /*    3 Check: */      0,
        /*    4 Check: */      0,
        /*    5 Check: */      1,
        /*    6 Check: */      0,
        /*    7 Check: */      0,
        /*    8 Check: */      0,
        /*    9 Check: */      0,
        /*   10 Check: */      8,
        /*   11 Check: */     16,
        /*   12 Check: */      0,
        /*   13 Check: */      0,
        /*   14 Check: */      0,
        /*   15 Check: */      0,
        /*   16 Check: */      0,
        /*   17 Check: */      4,
        /*   18 Check: */      0,
        /*   19 Check: */      0,
        /*   20 Check: */      0,
        /*   21 Check: */      8,
        /*   22 Check: */      0,
        /*   23 Check: */      0,
        /*   24 Check: */      0,
        /*   25 Check: */      0,
        /*   26 Check: */     16,
        /*   27 Check: */      4,
        /*   28 Check: */    130,
        /*   29 Check: */     16,
        /*   30 Check: */      0,
        /*   31 Check: */      0,
        /*   32 Check: */     16,
        /*   33 Check: */      0,
        /*   34 Check: */      0,
        /*   35 Check: */     64,
        /*   36 Check: */      0,
        /*   37 Check: */      0,
        /*   38 Check: */      0,
        /*   39 Check: */      2,
        /*   40 Check: */      0,
        /*   41 Check: */      0,
        /*   42 Check: */      0,
        /*   43 Check: */      4,
        /*   44 Check: */    130,
        /*   45 Check: */     16,
        /*   46 Check: */      0,
        /*   47 Check: */      0,
        /*   48 Check: */      0,
        /*   49 Check: */     96,
        /*   50 Check: */      0,
        /*   51 Check: */    128,
        /*   52 Check: */      0,
        /*   53 Check: */      0,
        /*   54 Check: */      0,
        /*   55 Check: */      0,
        /*   56 Check: */    128,
        /*   57 Check: */      1,
        /*   58 Check: */      0,
        /*   59 Check: */      0,
        /*   60 Check: */     32,
        /*   61 Check: */      0,
        /*   62 Check: */      0,
        /*   63 Check: */      0,
        /*   64 Check: */      0,
        /*   65 Check: */     32,
        /*   66 Check: */      0,
        /*   67 Check: */      0,
        /*   68 Check: */      2,
        /*   69 Check: */      0,
        /*   70 Check: */      0,
        /*   71 Check: */      0,
        /*   72 Check: */    128,
        /*   73 Check: */      0,
        /*   74 Check: */     64,
        /*   75 Check: */      0,
        /*   76 Check: */      0,
        /*   77 Check: */      0,
        /*   78 Check: */      0,
        /*   79 Check: */     20,
        /*   80 Check: */      0,
        /*   81 Check: */      0
      };
    }


    /**
     * Per-state offset added to the full terminal code to find that terminal's entry in yyaction.
     */
    static class I_yyactionbase {
      static final short [] yyactionbase =   {
        /*    0 Action: */     35,
        /*    1 Action: */      0,
        /*    2 Action: */      0,
        /*    3 Action: */      0,
        /*    4 Action: */      0,
        /*    5 Action: */     31,
        /*    6 Action: */      0,
        /*    7 Action: */      0,
        /*    8 Action: */      0,
        /*    9 Action: */      0,
        /*   10 Action: */     35,
        /*   11 Action: */     36,
        /*   12 Action: */     17,
        /*   13 Action: */     13,
        /*   14 Action: */      0,
        /*   15 Action: */      2,
        /*   16 Action: */     15,
        /*   17 Action: */      0,
        /*   18 Action: */      0,
        /*   19 Action: */      4,
        /*   20 Action: */     27,
        /*   21 Action: */     30,
        /*   22 Action: */     34,
        /*   23 Action: */     28,
        /*   24 Action: */      0,
        /*   25 Action: */     24,
        /*   26 Action: */      0,
        /*   27 Action: */      0,
        /*   28 Action: */      0,
        /*   29 Action: */      0,
        /*   30 Action: */      0,
        /*   31 Action: */     25,
        /*   32 Action: */     25,
        /*   33 Action: */     26,
        /*   34 Action: */      6,
        /*   35 Action: */      0,
        /*   36 Action: */     35,
        /*   37 Action: */     28,
        /*   38 Action: */      0,
        /*   39 Action: */      0,
        /*   40 Action: */     34,
        /*   41 Action: */      0,
        /*   42 Action: */      0,
        /*   43 Action: */      0,
        /*   44 Action: */     35,
        /*   45 Action: */      7,
        /*   46 Action: */     35,
        /*   47 Action: */      0,
        /*   48 Action: */     34,
        /*   49 Action: */      0,
        /*   50 Action: */     25,
        /*   51 Action: */      0,
        /*   52 Action: */     35,
        /*   53 Action: */     21,
        /*   54 Action: */     34,
        /*   55 Action: */      0,
        /*   56 Action: */      0,
        /*   57 Action: */      0,
        /*   58 Action: */     31,
        /*   59 Action: */     22,
        /*   60 Action: */     29,
        /*   61 Action: */     31,
        /*   62 Action: */      0,
        /*   63 Action: */     36,
        /*   64 Action: */      0,
        /*   65 Action: */     33,
        /*   66 Action: */      2,
        /*   67 Action: */     13,
        /*   68 Action: */     36,
        /*   69 Action: */      0,
        /*   70 Action: */      0,
        /*   71 Action: */     34,
        /*   72 Action: */      0,
        /*   73 Action: */     34,
        /*   74 Action: */      0,
        /*   75 Action: */      0,
        /*   76 Action: */      0,
        /*   77 Action: */      0,
        /*   78 Action: */      0,
        /*   79 Action: */      0,
        /*   80 Action: */     21,
        /*   81 Action: */      0,
        /*   82 Action: */      2,
        /*   83 Action: */      0,
        /*   84 Action: */     23,
        /*   85 Action: */     35,
        /*   86 Action: */     33,
        /*   87 Action: */      0,
        /*   88 Action: */     17,
        /*   89 Action: */      0,
        /*   90 Action: */      0,
        /*   91 Action: */      0,
        /*   92 Action: */      3,
        /*   93 Action: */     11,
        /*   94 Action: */     34,
        /*   95 Action: */      0,
        /*   96 Action: */      0,
        /*   97 Action: */     17,
        /*   98 Action: */     32,
        /*   99 Action: */      0,
        /*  100 Action: */     36,
        /*  101 Action: */      0,
        /*  102 Action: */      0,
        /*  103 Action: */      0,
        /*  104 Action: */      0
      };
    }

    /**
     * Per-state offset added to a left-hand-side code (32 and up) to find, also in yyaction, the
     * state entered after a reduction.
     */
    static class I_yygotobase {
      static final short [] yygotobase =   {
        /*    0 Goto: */     50,
        /*    1 Goto: */      0,
        /*    2 Goto: */     42,
        /*    3 Goto: */      0,
        /*    4 Goto: */      0,
        /*    5 Goto: */      0,
        /*    6 Goto: */     50,
        /*    7 Goto: */     34,
        /*    8 Goto: */      0,
        /*    9 Goto: */      0,
        /*   10 Goto: */     52,
        /*   11 Goto: */     44,
        /*   12 Goto: */      0,
        /*   13 Goto: */      0,
        /*   14 Goto: */     28,
        /*   15 Goto: */      0,
        /*   16 Goto: */      0,
        /*   17 Goto: */      0,
        /*   18 Goto: */      0,
        /*   19 Goto: */      0,
        /*   20 Goto: */      0,
        /*   21 Goto: */      0,
        /*   22 Goto: */     52,
        /*   23 Goto: */     53,
        /*   24 Goto: */     44,
        /*   25 Goto: */      0,
        /*   26 Goto: */      0,
        /*   27 Goto: */      0,
        /*   28 Goto: */      0,
        /*   29 Goto: */      0,
        /*   30 Goto: */      0,
        /*   31 Goto: */     46,
        /*   32 Goto: */     45,
        /*   33 Goto: */      0,
        /*   34 Goto: */      0,
        /*   35 Goto: */      0,
        /*   36 Goto: */     52,
        /*   37 Goto: */     52,
        /*   38 Goto: */      0,
        /*   39 Goto: */     47,
        /*   40 Goto: */     44,
        /*   41 Goto: */     51,
        /*   42 Goto: */     50,
        /*   43 Goto: */      0,
        /*   44 Goto: */     51,
        /*   45 Goto: */      0,
        /*   46 Goto: */     52,
        /*   47 Goto: */      0,
        /*   48 Goto: */      0,
        /*   49 Goto: */      0,
        /*   50 Goto: */     44,
        /*   51 Goto: */      0,
        /*   52 Goto: */     53,
        /*   53 Goto: */     52,
        /*   54 Goto: */     44,
        /*   55 Goto: */     49,
        /*   56 Goto: */      0,
        /*   57 Goto: */      0,
        /*   58 Goto: */     53,
        /*   59 Goto: */      0,
        /*   60 Goto: */      0,
        /*   61 Goto: */     52,
        /*   62 Goto: */      0,
        /*   63 Goto: */      0,
        /*   64 Goto: */      0,
        /*   65 Goto: */      0,
        /*   66 Goto: */      0,
        /*   67 Goto: */      0,
        /*   68 Goto: */     44,
        /*   69 Goto: */     48,
        /*   70 Goto: */      0,
        /*   71 Goto: */      0,
        /*   72 Goto: */      0,
        /*   73 Goto: */      0,
        /*   74 Goto: */      0,
        /*   75 Goto: */      0,
        /*   76 Goto: */      0,
        /*   77 Goto: */     46,
        /*   78 Goto: */      0,
        /*   79 Goto: */      0,
        /*   80 Goto: */     53,
        /*   81 Goto: */      0,
        /*   82 Goto: */      0,
        /*   83 Goto: */      0,
        /*   84 Goto: */      0,
        /*   85 Goto: */      0,
        /*   86 Goto: */      0,
        /*   87 Goto: */      0,
        /*   88 Goto: */     23,
        /*   89 Goto: */      0,
        /*   90 Goto: */      0,
        /*   91 Goto: */     52,
        /*   92 Goto: */      0,
        /*   93 Goto: */      0,
        /*   94 Goto: */      0,
        /*   95 Goto: */      0,
        /*   96 Goto: */      0,
        /*   97 Goto: */     25,
        /*   98 Goto: */      0,
        /*   99 Goto: */      0,
        /*  100 Goto: */      0,
        /*  101 Goto: */      0,
        /*  102 Goto: */      0,
        /*  103 Goto: */      0,
        /*  104 Goto: */      0
      };
    }

    /**
     * Packed target table shared by terminal lookups through yyactionbase and gotos through
     * yygotobase. Only the offsets keep the two uses apart, so moving an entry affects both.
     */
    static class I_yyaction {
      static final int [] yyaction =  {
        /*    0 Action: */      3,
        /*    1 Action: */      0,
        /*    2 Action: */      0,
        /*    3 Action: */      7,
        /*    4 Action: */     17,
        /*    5 Action: */     53,
        /*    6 Action: */     29,
        /*    7 Action: */     88,
        /*    8 Action: */     79,
        /*    9 Action: */     96,
        /*   10 Action: */     19,
        /*   11 Action: */     33,
        /*   12 Action: */      5,
        /*   13 Action: */     48,
        /*   14 Action: */     60,
        /*   15 Action: */     41,
        /*   16 Action: */     42,
        /*   17 Action: */     21,
        /*   18 Action: */    103,
        /*   19 Action: */     97,
        /*   20 Action: */    102,
        /*   21 Action: */     80,
        /*   22 Action: */     27,
        /*   23 Action: */     20,
        /*   24 Action: */     30,
        /*   25 Action: */     71,
        /*   26 Action: */     26,
        /*   27 Action: */     94,
        /*   28 Action: */     18,
        /*   29 Action: */     32,
        /*   30 Action: */     31,
        /*   31 Action: */     67,
        /*   32 Action: */     74,
        /*   33 Action: */     89,
        /*   34 Action: */     43,
        /*   35 Action: */     45,
        /*   36 Action: */     47,
        /*   37 Action: */     34,
        /*   38 Action: */     39,
        /*   39 Action: */     75,
        /*   40 Action: */     35,
        /*   41 Action: */      8,
        /*   42 Action: */    100,
        /*   43 Action: */     78,
        /*   44 Action: */     62,
        /*   45 Action: */     90,
        /*   46 Action: */      2,
        /*   47 Action: */     55,
        /*   48 Action: */     98,
        /*   49 Action: */     59,
        /*   50 Action: */     25,
        /*   51 Action: */     91,
        /*   52 Action: */     37,
        /*   53 Action: */     85,
        /*   54 Action: */     65,
        /*   55 Action: */     23,
        /*   56 Action: */     77,
        /*   57 Action: */     82,
        /*   58 Action: */    101,
        /*   59 Action: */     50,
        /*   60 Action: */     84,
        /*   61 Action: */     69,
        /*   62 Action: */     73,
        /*   63 Action: */     28,
        /*   64 Action: */     14,
        /*   65 Action: */     16,
        /*   66 Action: */     13,
        /*   67 Action: */     12,
        /*   68 Action: */     11,
        /*   69 Action: */     15,
        /*   70 Action: */     14,
        /*   71 Action: */     16,
        /*   72 Action: */     13,
        /*   73 Action: */     12,
        /*   74 Action: */     11,
        /*   75 Action: */      6,
        /*   76 Action: */      4,
        /*   77 Action: */     10,
        /*   78 Action: */     92,
        /*   79 Action: */     93,
        /*   80 Action: */     99,
        /*   81 Action: */     93,
        /*   82 Action: */      1,
        /*   83 Action: */     10,
        /*   84 Action: */      9,
        /*   85 Action: */     24,
        /*   86 Action: */     40,
        /*   87 Action: */     54,
        /*   88 Action: */     68,
        /*   89 Action: */     81,
        /*   90 Action: */     63,
        /*   91 Action: */     46,
        /*   92 Action: */     44,
        /*   93 Action: */     86,
        /*   94 Action: */     52,
        /*   95 Action: */     83,
        /*   96 Action: */     70,
        /*   97 Action: */     57,
        /*   98 Action: */     56,
        /*   99 Action: */     95,
        /*  100 Action: */     66,
        /*  101 Action: */     87,
        /*  102 Action: */     22,
        /*  103 Action: */     36,
        /*  104 Action: */     49,
        /*  105 Action: */     51,
        /*  106 Action: */     38,
        /*  107 Action: */     64,
        /*  108 Action: */     58,
        /*  109 Action: */     61,
        /*  110 Action: */     76,
        /*  111 Action: */     72,
        /*  112 Action: */      0
      };
    }

    /**
     * Right-hand-side length per rule; a reduction pops this many entries from both stacks. Zero
     * marks an empty rule, which pops nothing but still pushes a goto state.
     */
    static class I_yyplentab {

       static final byte [] yyplentab =    {
        /*    0 pLen: */ 3,
        /*    1 pLen: */ 2,
        /*    2 pLen: */ 2,
        /*    3 pLen: */ 3,
        /*    4 pLen: */ 2,
        /*    5 pLen: */ 1,
        /*    6 pLen: */ 2,
        /*    7 pLen: */ 2,
        /*    8 pLen: */ 2,
        /*    9 pLen: */ 2,
        /*   10 pLen: */ 6,
        /*   11 pLen: */ 3,
        /*   12 pLen: */ 4,
        /*   13 pLen: */ 3,
        /*   14 pLen: */ 0,
        /*   15 pLen: */ 2,
        /*   16 pLen: */ 2,
        /*   17 pLen: */ 0,
        /*   18 pLen: */ 2,
        /*   19 pLen: */ 4,
        /*   20 pLen: */ 1,
        /*   21 pLen: */ 3,
        /*   22 pLen: */ 0,
        /*   23 pLen: */ 2,
        /*   24 pLen: */ 4,
        /*   25 pLen: */ 2,
        /*   26 pLen: */ 2,
        /*   27 pLen: */ 2,
        /*   28 pLen: */ 3,
        /*   29 pLen: */ 2,
        /*   30 pLen: */ 0,
        /*   31 pLen: */ 6,
        /*   32 pLen: */ 0,
        /*   33 pLen: */ 4,
        /*   34 pLen: */ 1,
        /*   35 pLen: */ 3,
        /*   36 pLen: */ 3,
        /*   37 pLen: */ 3,
        /*   38 pLen: */ 5,
        /*   39 pLen: */ 5,
        /*   40 pLen: */ 0,
        /*   41 pLen: */ 2,
        /*   42 pLen: */ 5,
        /*   43 pLen: */ 5,
        /*   44 pLen: */ 0,
        /*   45 pLen: */ 2,
        /*   46 pLen: */ 0,
        /*   47 pLen: */ 3,
        /*   48 pLen: */ 2
      };
    }

    /**
     * Left-hand-side code per rule. It selects the goto state after an ordinary or a unit
     * reduction.
     */
    static class I_yyplhstab {
        static final short [] yyplhstab =   {
        /*    0 pLHS: */ 32,
        /*    1 pLHS: */ 32,
        /*    2 pLHS: */ 33,
        /*    3 pLHS: */ 34,
        /*    4 pLHS: */ 34,
        /*    5 pLHS: */ 35,
        /*    6 pLHS: */ 35,
        /*    7 pLHS: */ 36,
        /*    8 pLHS: */ 36,
        /*    9 pLHS: */ 36,
        /*   10 pLHS: */ 37,
        /*   11 pLHS: */ 40,
        /*   12 pLHS: */ 40,
        /*   13 pLHS: */ 46,
        /*   14 pLHS: */ 42,
        /*   15 pLHS: */ 42,
        /*   16 pLHS: */ 42,
        /*   17 pLHS: */ 43,
        /*   18 pLHS: */ 43,
        /*   19 pLHS: */ 43,
        /*   20 pLHS: */ 48,
        /*   21 pLHS: */ 48,
        /*   22 pLHS: */ 41,
        /*   23 pLHS: */ 41,
        /*   24 pLHS: */ 38,
        /*   25 pLHS: */ 49,
        /*   26 pLHS: */ 50,
        /*   27 pLHS: */ 51,
        /*   28 pLHS: */ 53,
        /*   29 pLHS: */ 54,
        /*   30 pLHS: */ 52,
        /*   31 pLHS: */ 52,
        /*   32 pLHS: */ 45,
        /*   33 pLHS: */ 45,
        /*   34 pLHS: */ 55,
        /*   35 pLHS: */ 55,
        /*   36 pLHS: */ 47,
        /*   37 pLHS: */ 56,
        /*   38 pLHS: */ 56,
        /*   39 pLHS: */ 56,
        /*   40 pLHS: */ 44,
        /*   41 pLHS: */ 44,
        /*   42 pLHS: */ 39,
        /*   43 pLHS: */ 39,
        /*   44 pLHS: */ 57,
        /*   45 pLHS: */ 57,
        /*   46 pLHS: */ 58,
        /*   47 pLHS: */ 58,
        /*   48 pLHS: */ 59
      };
    }

    //                              END OF TABLES


    private OSDLLexer lexer;
    /**
     * Created once per parser and filled by the rule actions. parse returns this same instance, so
     * a second call adds to what the first collected.
     */
    private OSDLModel osdlModel;

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param lexer   the OSDL lexical analyzer
     */
    OSDLParser(OSDLLexer lexer) {
        this.lexer = lexer;
        osdlModel = new OSDLModel();
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * This is the parser's entry point.
     * 
     * @return the parsed OSDL model
     * @throws ConfigException if the input is invalid.
     */
    OSDLModel parse() throws ConfigException {

      // The stacks start at MAX_DEPTH slots and grow by DEPTH_INCREMENT when a push would pass the
      // end. stateStack[0] holds YYSTART, which has no value, so after every shift and every
      // reduction that pushes a result, resultTop equals stateTop.
      int [] stateStack  = new int [MAX_DEPTH];
      int     stateTop   = 0;

      OSDLNode [] resultStack = new OSDLNode [MAX_DEPTH];
      int         resultTop   = 0;

      // One token of lookahead is read before the loop and replaced only after a shift; reductions
      // leave it in place.
      int nextToken = lexer.getNextToken();

      stateStack[stateTop] = YYSTART;
      Object attribute = null;

      for(;;) {

          // Out parameter: normalYYAction returns a status and passes the action back through
          // rc[0].
          int [] rc = new int [1];
          int action = normalYYAction( nextToken, stateTop, stateStack, rc );
          // A syntax status is passed to the lexer's syntaxError for reporting.
          if( action != P_OK ) {
              lexer.syntaxError();
          }
          action = rc[0];
          if( action < YYUSED ) {
             if( action == YYSTOP ) {
                break;
             }
             // The check is against length - 1 because the pre-increment below writes one slot
             // past stateTop. resultStack is enlarged in step with it, since resultTop never
             // exceeds stateTop.
             if( stateTop >= stateStack.length -1 ) {
                stateStack  = enlargeStateStack( stateStack );
                resultStack = enlargeResultStack( resultStack );
             }
             stateStack[++ stateTop ] = action;
             // Every shifted terminal gets a result slot, whatever its kind. The indices in the
             // rule actions count these slots.
             resultStack[ resultTop ++ ] = lexer.getTokenValue();
             nextToken = lexer.getNextToken();
          } else {
             // From here on, action is the rule number, 0 to 48.
             action -= YYUSED;

             // After the pop, resultStack[resultTop + i] is the i-th right-hand-side symbol,
             // counting from 0. For example, rule 10 has length 6, so its action reads indices 0
             // to 5.
             int length = I_yyplentab.yyplentab[ action ];
             if( length != 0 ) {
                 stateTop -= length;
                 resultTop -= length;
                 // Popping below the start state means the stacks and tables disagree. This is
                 // raised as ConfigException 50006 instead of indexing out of range; only stateTop
                 // is checked.
                 if( stateTop < 0 ) {
                     fatalParserError();
                 }
             } else {
                 // An empty rule pops nothing, but the goto below still pushes, so it needs the
                 // same room check as a shift.
                 if( stateTop >= stateStack.length -1 ) {
                    stateStack  = enlargeStateStack( stateStack );
                    resultStack = enlargeResultStack( resultStack );
                 }
             }

             // The goto is taken from the state the pop uncovered.
             int gotoState = GOTOYYAction( stateTop, stateStack, action );
             stateStack[++ stateTop ] = gotoState;

             // Each case sets attribute to the value of the rule's left-hand side, and that value
             // is pushed after the switch. Rules whose only effect is on the model push null.
             switch( action ) {

            case 0: {
                attribute = null;
              }
              break;

            case 1: {
                attribute = null;
              }
              break;

            case 2: {
                attribute = null;
osdlModel.setNamespace(((StringNode) resultStack[resultTop + 1]).getValue());
              }
              break;

            case 3: {
                attribute = null;
              }
              break;

            case 4: {
                attribute = null;
              }
              break;

            case 5: {
                attribute = null;
              }
              break;

            case 6: {
                attribute = null;
              }
              break;

            case 7: {
                attribute = null;
              }
              break;

            case 8: {
                attribute = null;
              }
              break;

            case 9: {
                attribute = null;
              }
              break;

            case 10: {
                attribute = null;
// The arguments follow the Entity constructor, not the source order: symbol 5 is passed before
// symbol 4.
osdlModel.addEntity(new Entity((DBObjectNode) resultStack[resultTop + 0],
                               (StringNode) resultStack[resultTop + 1],
                               (WithNode) resultStack[resultTop + 2],
                               (ColumnNode) resultStack[resultTop + 3],
                               (NavigateNode) resultStack[resultTop + 5],
                               (ColumnNode) resultStack[resultTop + 4]));
              }
              break;

            case 11: {
                // Symbols 0 and 2 give the two parts of the name; symbol 1 is not used.
                attribute = new DBObjectNode((StringNode) resultStack[resultTop + 0],
                                             (StringNode) resultStack[resultTop + 2]);
              }
              break;

            case 12: {
                // Same pair as rule 11, one slot further along.
                attribute = new DBObjectNode((StringNode) resultStack[resultTop + 1],
                                             (StringNode) resultStack[resultTop + 3]);
              }
              break;

            case 13: {
                attribute = new DBObjectNode((StringNode) resultStack[resultTop + 0],
                                             (StringNode) resultStack[resultTop + 2]);
              }
              break;

            case 14: {
                // A typed null from an empty rule stands for an absent optional clause, and the
                // constructors that receive it get null.
                attribute = (WithNode) null;
              }
              break;

            case 15: {
                // Rules 15 and 16 differ only in the flag passed with the column list in symbol 1.
                attribute = new WithNode(true, (ColumnNode) resultStack[resultTop + 1]);
              }
              break;

            case 16: {
                attribute = new WithNode(false, (ColumnNode) resultStack[resultTop + 1]);
              }
              break;

            case 17: {
                attribute = (ColumnNode) null;
              }
              break;

            case 18: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 19: {
                attribute = new ColumnNode((StringNode) resultStack[resultTop + 3], true);
              }
              break;

            case 20: {
                attribute = new ColumnNode((StringNode) resultStack[resultTop + 0]);
              }
              break;

            case 21: {
                // Builds the column list right-recursively: symbol 0 is this column and symbol 2
                // is the rest, already built.
                attribute = new ColumnNode((StringNode) resultStack[resultTop + 0],
                                           (ColumnNode) resultStack[resultTop + 2], false);
              }
              break;

            case 22: {
                attribute = (StringNode) null;
              }
              break;

            case 23: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 24: {
                attribute = null;
osdlModel.addAssociation(new Association((StringNode) resultStack[resultTop + 0],
                                         (EndNode) resultStack[resultTop + 1],
                                         (EndNode) resultStack[resultTop + 2],
                                         (AssociationTableNode) resultStack[resultTop + 3]));
              }
              break;

            case 25: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 26: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 27: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 28: {
                // The null check below rejects text that fromString does not accept. Message 50027
                // carries the lexer's current line and offset plus the rejected text.
                Multiplicity multiplicity = Multiplicity.fromString(((StringNode) resultStack[resultTop + 2]).getValue());
                if (multiplicity == null) {
                    throw OSDLLexer.makeException(lexer.getOSDLFilename(), ProducerMessage.message(50027,
                            lexer.getTokenLine(), lexer.getTokenOffset(), ((StringNode) resultStack[resultTop + 2]).getValue()));
                }
                attribute = new EndNode((StringNode) resultStack[resultTop + 0],
                                        (ColumnNode) resultStack[resultTop + 1],
                                        multiplicity);
              }
              break;

            case 29: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 30: {
                attribute = (AssociationTableNode) null;
              }
              break;

            case 31: {
                // Uses symbols 1, 3 and 5; the even slots are not used.
                attribute = new AssociationTableNode((DBObjectNode) resultStack[resultTop + 1],
                                                     (ColumnNode) resultStack[resultTop + 3],
                                                     (ColumnNode) resultStack[resultTop + 5]);
              }
              break;

            case 32: {
                attribute = (NavigateNode) null;
              }
              break;

            case 33: {
                attribute = resultStack[resultTop + 2];
              }
              break;

            case 34: {
                attribute = resultStack[resultTop + 0];
              }
              break;

            case 35: {
                // The existing head in symbol 0 stays the result, and the item in symbol 2 is
                // passed to its addSibling.
                attribute = resultStack[resultTop + 0];
((NavigateNode) resultStack[resultTop + 0]).addSibling((NavigateNode) resultStack[resultTop + 2]);
              }
              break;

            case 36: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 37: {
                attribute = new NavigateNode((StringNode) resultStack[resultTop + 0],
                                             (StringNode) resultStack[resultTop + 2]);
              }
              break;

            case 38: {
                // Rules 38 and 39 differ from rule 37 only in the boolean passed.
                attribute = new NavigateNode((StringNode) resultStack[resultTop + 0],
                                             (StringNode) resultStack[resultTop + 2], true);
              }
              break;

            case 39: {
                attribute = new NavigateNode((StringNode) resultStack[resultTop + 0],
                                             (StringNode) resultStack[resultTop + 2], false);
              }
              break;

            case 40: {
                attribute = (ColumnNode) null;
              }
              break;

            case 41: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 42: {
                attribute = null;
// The HTTP method is fixed by the rule: rule 42 passes "GET" and rule 43 passes "POST". Symbols 2
// to 4 are shared.
osdlModel.addServiceOp(new ServiceOp((DBObjectNode) resultStack[resultTop + 2],
                                     "GET",
                                     (StringNode) resultStack[resultTop + 3],
                                     (StringNode) resultStack[resultTop + 4]));
              }
              break;

            case 43: {
                attribute = null;
osdlModel.addServiceOp(new ServiceOp((DBObjectNode) resultStack[resultTop + 2],
                                     "POST",
                                     (StringNode) resultStack[resultTop + 3],
                                     (StringNode) resultStack[resultTop + 4]));
              }
              break;

            case 44: {
                attribute = (StringNode) null;
              }
              break;

            case 45: {
                attribute = resultStack[resultTop + 1];
              }
              break;

            case 46: {
                attribute = (StringNode) null;
              }
              break;

            case 47: {
                // This only checks the text. The value kept is the StringNode in symbol 2, not the
                // parsed SOMultiplicity.
                SOMultiplicity multiplicity = SOMultiplicity.fromString(((StringNode) resultStack[resultTop + 2]).getValue());
                if (multiplicity == null) {
                    throw OSDLLexer.makeException(lexer.getOSDLFilename(), ProducerMessage.message(50027,
                            lexer.getTokenLine(), lexer.getTokenOffset(), ((StringNode) resultStack[resultTop + 2]).getValue()));
                }
                 attribute = resultStack[resultTop + 2];
              }
              break;

               // Only rule 48 has no case (yyplentab lists rules 0 to 48). Skipping the push
               // leaves resultTop one below stateTop from then on.
               default:
                  // no result is pushed for rules without an action
                  continue;
            }
            // attribute may be null, and null is then pushed as the value.
            resultStack[ resultTop ++ ] = (OSDLNode) attribute;
          }

      } /* for */

      return osdlModel;

    }


    //------------------------------------------------------------------------------------------------------------------
    private static int normalYYAction(int nextToken, int stateTop, int[] stateStack, int[] rc) {

      // Finds the action for the lookahead in the top state. It returns P_SYNTAX when there is
      // neither an explicit entry nor a default. Otherwise it returns P_OK, with rc[0] holding a
      // shift state (below YYUSED) or a rule number plus YYUSED.
      int possibleAction;

      int state      = stateStack[ stateTop ];

      // The terminal code is split into a byte index and a bit. For example, STRING (10) checks
      // byte 1 of the state's row, bit 1 << 2 = 4.
      int byteIndex  = nextToken >> 3;
      int bit        = 1 << (nextToken & 7);

      for(;;) {

         if( 0 != (I_yybitcheck.yybitcheck[byteIndex + I_yybitbase.yybitbase[ state ]] & bit) ) {
            possibleAction = I_yyaction.yyaction[nextToken + I_yyactionbase.yyactionbase[ state ]];
            // An explicit entry without RAW_REDUCTION is a shift target and is returned as is.
            if( (possibleAction & RAW_REDUCTION) == 0 ) {
                rc[0] = possibleAction;
                return P_OK;
            }
         } else {
            // With no explicit entry, the state's default applies, and YYNOACTION is a syntax
            // error.
            possibleAction = I_yydefaction.yydefaction[ state ];
            if( possibleAction == YYNOACTION ) {
               return P_SYNTAX;
            }
         }

         // Both flag bits are removed, leaving the 14-bit rule number.
         int rule = possibleAction & RAW_MASK;

         // For an ordinary reduction, the popping and the semantic action are left to parse.
         if( (possibleAction & RAW_UNIT_REDUCTION ) == 0 ) {
            rc[0] = rule + YYUSED;
            return P_OK;
         }

         // Unit reduction, handled as a one-symbol rule: the top state is replaced in place by the
         // goto taken from the state below it, and the same lookahead is tried again. The result
         // stack is not touched, so the shifted value stays in its slot as the rule's value. This
         // needs at least two states on the stack.
         int lhs  = I_yyplhstab.yyplhstab[ rule ];

         state = I_yyaction.yyaction[lhs + I_yygotobase.yygotobase[stateStack[ stateTop -1 ]]];
         // This writes into the caller's stateStack; stateTop itself does not change.
         stateStack[ stateTop ] = state;

      } /* for */
    }


    //------------------------------------------------------------------------------------------------------------------
    private int GOTOYYAction(int stateTop, int[] stateStack, int rule) {
      // rule here has already had YYUSED removed.
      int lhs = I_yyplhstab.yyplhstab[rule];
      return I_yyaction.yyaction[lhs + I_yygotobase.yygotobase[stateStack[stateTop]]];
    }


    //------------------------------------------------------------------------------------------------------------------
    private void fatalParserError() throws ConfigException {
        // 50006 is raised only when parse pops below the start state.
        throw new ConfigException(50006);
    }


    //------------------------------------------------------------------------------------------------------------------
    private int[] enlargeStateStack(int[] stateStack) {
        // Returns a copy DEPTH_INCREMENT slots longer, and the caller must store the new
        // reference. It is always enlarged together with the result stack, so both keep the same
        // length.
        int   len = stateStack.length;
        int[] tmp = new int [ len + DEPTH_INCREMENT ];

        for( int i = 0; i < len; i += 1 ) {
            tmp[i] = stateStack[i];
        }

        return tmp;
    }


    //------------------------------------------------------------------------------------------------------------------
    private OSDLNode[] enlargeResultStack(OSDLNode[] resultStack) {
        int       len = resultStack.length;
        OSDLNode[] tmp = new OSDLNode [ len + DEPTH_INCREMENT ];

        for( int i = 0; i < len; i += 1 ) {
            tmp[i] = resultStack[i];
        }

        return tmp;
    }


    //------------------------------------------------------------------------------------------------------------------
    // Constants.

    private static final int P_OK          = 1;
    private static final int P_SYNTAX      = 3;
    /**
     * Layout of an action word: bit 15 marks a reduction, bit 14 a unit reduction, and bits 0 to
     * 13 hold the rule number.
     */
    private static final int RAW_REDUCTION      = 0x8000;
    private static final int RAW_UNIT_REDUCTION = 0x4000;
    private static final int RAW_MASK           = 0x3FFF;
    /**
     * Initial stack depth and the fixed growth step; each enlargement adds 100 slots.
     */
    private static final int MAX_DEPTH     = 500;
    private static final int DEPTH_INCREMENT = 100;

} // OSDLParser
