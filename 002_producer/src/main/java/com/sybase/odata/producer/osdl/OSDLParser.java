package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.SOMultiplicity;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerMessage;

/**
 * Table-driven shift/reduce parser for OSDL text. It fills osdlModel as side effects of rule
 * reductions and returns that model once the accepting state is reached.
 */
final class OSDLParser
{
  OSDLParser(OSDLLexer p)
  {     
    this.lexer = p;
    // One model per parser. Entities, associations and service ops are added to it during the
    // parse, so parse() returns this same instance.
    this.osdlModel = new OSDLModel();
    
  }

  
  OSDLModel  parse() throws ConfigException
  {
      int yyn;                       /* shift state or reduction code */
      OSDLNode yyLVal;               /* value of the reduced left-hand side */
      int yyAction;
      // One-element out-parameter, so normalYYAction can return both a status and a shift state or
      // reduction code.
      int[] res = new int[1];

      int yychar;                   /* current token */
      int[] states;               /* state stack */
      int yysp;                      /* top of stack state pointer */
      OSDLNode[] results;      /* result stack */
      int yyrp;                     /* top of result stack */
      int yylen;                    /* length of RHS of rule */
      int yyrule;                   /* reduction rule */
      int stackSize;

      stackSize = 500;              // initial stack size
      yysp = 0;                                       // initialize top-of-stack pointer
      yyrp = 0;                                       // initialize top-of-result pointer
      states = new int[stackSize];    // initialize state stack
      results = new OSDLNode[stackSize];  // initialize value stack

      // The parser works with one token of lookahead, read here before the first table lookup.
      yychar = lexer.getNextToken();                        // get the next token 

      // push the initial state
      states[yysp] = YYSTART;
      

      while (true)
      {
      yyAction = normalYYAction( yychar, yysp, states, res );

      // res[0] holds either a state number below YYUSED (shift) or a rule number plus YYUSED
      // (reduce). For example, 115 means rule 10.
      yyn = res[0];
      // Any status other than P_OK means the tables have no entry for this token in the current
      // state.
      if (yyAction != P_OK)
      {
         lexer.syntaxError();
      }

      if (yyn < YYUSED)
      {
          // YYSTOP is a state number, so acceptance arrives through the shift branch.
          if (yyn == YYSTOP)    /* accepting state reached? */
          {
              return this.osdlModel;  // return with successful completion
          }

          /*
          Grow the stacks if the state stack is full.
           */
          if (yysp >= states.length - 1)
          {  // check for overflow
              // The state and result stacks are indexed together, so they must grow together. The
              // check uses length - 1 because the push below writes to yysp + 1.
              states = enlargeStateStack(states);
              results = enlargeResultStack(results);
          }
          yysp += 1;  // push next state
          states[yysp] = yyn;  // push next state index
          // states[0] holds the start state and has no value, so after each shift yyrp equals
          // yysp.
          results[yyrp] = lexer.getTokenValue();  // push value of the token
          yyrp += 1;

          yychar = lexer.getNextToken();

      }
      else // reduce. rule = (yyn - YYUSED)
      {
          // After the pop below, results[yyrp + k] is the value of the k-th right-hand-side
          // symbol, counted from 0. For example, rule 10 has length 6 and reads slots 0 to 5.
          yyrule = yyn - YYUSED;

          /*
          Pop the right-hand side of the rule off both stacks.
           */
          yylen = RuleLengthTable.ruleLengths[yyrule];
          if (yylen != 0)
          {
              yysp -= yylen;
              yyrp -= yylen;

              // A negative pointer means the rule is longer than what is on the stack. This can
              // only come from inconsistent tables, and it is reported as ConfigException 50006.
              if (yysp < 0)
              {
                  fatalParserError();
              }

          }
          else
          {               // check state stack ovrflow
              // An empty rule pops nothing but still pushes a goto state, so it is the only
              // reduction that can overflow. A non-empty rule frees at least one slot first.
              if (yysp >= states.length - 1)
              {             // check for overflow
                  states = enlargeStateStack(states);
                  results = enlargeResultStack(results);
              }

          }

          // The goto is taken from the state now exposed on top and the rule's left-hand side.
          yyn = GOTOYYAction(yysp, states, yyrule);
          yysp += 1;                   // push goto state on stack

          states[yysp] = yyn;

          yyLVal = null;        // set default value of lval to nil.

          // semantic action of each grammar rule; the rule's values start at results[yyrp]
          switch(yyrule)
          {
            case 0:
              yyLVal = null;
              break;
              
          case 1:
            
              break;
          case 3:
            
              break;
          case 2:
          yyLVal = null;
          
          // Slot 1 of rule 2 holds the namespace string.
          String ns = ( (StringNode) results[yyrp + 1]).getValue();
          
          this.osdlModel.setNamespace(ns);
          
              break;
          case 4:
            
              break;
          case 5:
            
              break;
          case 6:
            
              break;
          case 7:
            
              break;
          case 8:
            
              break;
          case 9:
            
              break;
          case 10:
            yyLVal = null;
            
           
            // The constructor takes slot 5 before slot 4. Keep this argument order if the rule
            // changes.
            this.osdlModel.addEntity( new Entity (  (DBObjectNode)results[yyrp + 0],
                                            (StringNode)results[yyrp + 1],
                                            (WithNode)results[yyrp + 2],
                                            (ColumnNode)results[yyrp + 3],
                                            (NavigateNode)results[yyrp + 5],
                                            (ColumnNode)results[yyrp + 4]
                                            )
                
            );
              break;
          case 11:
            yyLVal = new DBObjectNode ( (StringNode) results[yyrp + 0],
                                        (StringNode) results[yyrp + 2]
            
                  );
              break;
          case 12:
            yyLVal = new DBObjectNode ( (StringNode) results[yyrp + 1],
                                        (StringNode) results[yyrp + 3]
                                      );
              break;
          case 13:
            yyLVal = new DBObjectNode ( (StringNode) results[yyrp + 0],
                                         (StringNode) results[yyrp + 2]
                  );
              break;
          case 14:
            // Empty alternatives yield null, so constructors that receive optional clauses get
            // null when the clause is absent.
            yyLVal = (WithNode)null;
              break;
          case 15:
            yyLVal = new WithNode(true, (ColumnNode)results[yyrp + 1]);
              break;
          case 16:
            yyLVal = new WithNode(false, (ColumnNode)results[yyrp + 1]);
              break;
          case 17:
            yyLVal = (ColumnNode)null;
              break;
          case 18:
            yyLVal = results[yyrp + 1];
              break;
          case 19:
            
            yyLVal = new ColumnNode( (StringNode)results[yyrp + 3], true );
              break;
          case 20:
            yyLVal = new ColumnNode( (StringNode)results[yyrp + 0] );
              break;
          case 21:
            yyLVal = new ColumnNode( (StringNode)results[yyrp + 0], (ColumnNode)results[yyrp + 2], false );
              break;
          case 22:
            yyLVal = (StringNode)null;
              break;
          case 23:
            yyLVal =  results[yyrp + 1];
              break;
          case 24:
            yyLVal = null;
          this.osdlModel.addAssociation( new Association(  (StringNode)results[yyrp + 0],
                                                            (EndNode)results[yyrp + 1],
                                              (EndNode)results[yyrp + 2],
                                              (AssociationTableNode)results[yyrp + 3]
                  )
              );
              break;
          case 25:
            yyLVal = results[yyrp + 1];
              break;
          case 26:
            yyLVal = results[yyrp + 1];
              break;
          case 27:
            yyLVal = results[yyrp + 1];
              break;
          case 28:               /* association end with multiplicity */
          {
              // The error position comes from the lexer's state when the rule is reduced, not from
              // the stored string node.
              final Multiplicity m = Multiplicity.fromString(((StringNode)results[yyrp + 2]).getValue());
              if (m == null)
              {
                  throw OSDLLexer.makeException(this.lexer.getOSDLFilename(), 
                                         ProducerMessage.message(50027,
                                                         this.lexer.getTokenLine(),
                                                         this.lexer.getTokenOffset(),
                                                         ((StringNode)results[yyrp + 2]).getValue()
                                                         )
                                         );
              }
              yyLVal = new EndNode ((StringNode)results[yyrp + 0], (ColumnNode)results[yyrp + 1], 
                  m
                  );
          }
              break;
          case 29:
            yyLVal = results[yyrp + 1];
              break;
          case 30:
            yyLVal = (AssociationTableNode) null;
              break;
          case 31:
            yyLVal = new AssociationTableNode ((DBObjectNode)results[yyrp + 1],
                                                                                     (ColumnNode)results[yyrp + 3], (ColumnNode)results[yyrp + 5]);
              break;
          case 32:
            yyLVal = (NavigateNode)null;
              break;
          case 33:
            yyLVal = results[yyrp + 2];
              break;
          case 34:
            yyLVal = results[yyrp + 0];
              break;
          case 35:               /* append to the navigation list */
            ((NavigateNode)results[yyrp + 0]).addSibling((NavigateNode)results[yyrp + 2]);
            yyLVal = results[yyrp + 0];
              break;
          case 36:
            yyLVal = results[yyrp + 1];
              break;
          case 37:
            yyLVal = new NavigateNode ((StringNode)results[yyrp + 0], (StringNode)results[yyrp + 2]);
              break;
          case 38:
            yyLVal = new NavigateNode ( (StringNode)results[yyrp + 0], (StringNode)results[yyrp + 2], true);
              break;
          case 39:
            yyLVal = new NavigateNode ((StringNode)results[yyrp + 0], (StringNode)results[yyrp + 2], false);
              break;
          case 40:
            yyLVal = (ColumnNode)null;
              break;
          case 41:
            yyLVal = results[yyrp + 1];
              break;
          case 42:
          {
              yyLVal = null;
              // The HTTP method is fixed by which rule matched. The value is added to the model
              // directly, so the rule's own value stays null.
              final ServiceOp so = new ServiceOp ((DBObjectNode)results[yyrp + 2], "GET", (StringNode)results[yyrp + 3], (StringNode)results[yyrp + 4]);
              this.osdlModel.addServiceOp(so);
          }
              break;
          case 43:
          {
              yyLVal = null;
              final ServiceOp so1 = new ServiceOp ((DBObjectNode)results[yyrp + 2], "POST", (StringNode)results[yyrp + 3], (StringNode)results[yyrp + 4]);
              this.osdlModel.addServiceOp(so1); 
          }
              break;
          case 44:
            yyLVal = (StringNode)null;
              break;
          case 45:
          {
              yyLVal = results[yyrp + 1];
          }
              break;
          case 46:
          {
              yyLVal = (StringNode) null;
          }
              break;
          case 47:               /* service operation multiplicity */
          {
              // Only validation happens here. The string node itself is kept as the value, so
              // later code must convert it again.
              if (SOMultiplicity.fromString(((StringNode)results[yyrp + 2]).getValue()) == null)
              {
                 
                  throw OSDLLexer.makeException(this.lexer.getOSDLFilename(), 
                                         ProducerMessage.message(50027,
                                                         this.lexer.getTokenLine(),
                                                         this.lexer.getTokenOffset(),
                                                         ((StringNode)results[yyrp + 2]).getValue()
                                                         )
                                         );
              }
              yyLVal = results[yyrp + 2];
          }
              break;
          default:
              continue;
          }

              // The left-hand-side value goes into the slot of the rule's first symbol. This
              // brings yyrp back level with yysp.
              results[yyrp] = yyLVal;  // set attribute of  LHS. 
              yyrp++;

          }
      }
  }
  
  /**
   * Looks up the action for token yychar in the state on top of yyStack. It returns P_OK or
   * P_SYNTAX and writes the shift state or reduction code to yyRes[0].
   */
  private static int normalYYAction(int yychar,
            int yyState,
            int[] yyStack,
            int[] yyRes)
        {
            int actionIndex;
            int tableIndex;
            int action;
            int rule;
        
            actionIndex = yyStack[yyState];
            // bitCheck is a bitmap: byte (yychar >> 3) holds bit (yychar & 7). For example, token
            // 11 tests bit 3 of the second byte after the state's bitBase offset.
            tableIndex = yychar >> 3;
            while (true)
            {
                if (0 != ((int)BitCheckTable.bitCheck[(tableIndex + BitBaseTable.bitBase[actionIndex])] & (1 << (yychar & 7))))
                {
                    action = ActionTable.actions[yychar + ActionBaseTable.actionBase[actionIndex]];
        
                    // An action without the 0x8000 bit is a state number to shift to. A set bit
                    // marks a reduction.
                    if ((action & RAW_REDUCTION) == 0)
                    {
                        // Shift
                        yyRes[0] = action;
                        return P_OK;
                    }
                }
                else
                {
                    action = DefaultActionTable.defaultActions[actionIndex];
        
                    // A zero default means there is no action for this token in this state.
                    if (action == 0)
                    {
                        // No entry in the table
                        return P_SYNTAX;
                    }
                }

                // Reduce !
                rule = action & RAW_MASK;
                // A normal reduction is returned as rule + YYUSED so the caller can tell it apart
                // from a shift.
                if ((action & RAW_UNIT_REDUCTION) == 0)
                {
                    yyRes[0] = rule + YYUSED;
                    return P_OK;
                }

                // unit reduction: replace the top state by the goto state of the rule's left-hand side
                actionIndex = ActionTable.actions[RuleLhsTable.ruleLhs[rule] + GotoBaseTable.gotoBase[yyStack[yyState - 1]]];
                yyStack[yyState] = actionIndex;
            }
        }
        
        /**
         * Returns the state to push after reducing rule yyRuleIndex, given the state at yyState
         * after the pop.
         */
        private int GOTOYYAction(int yyState, int[] stack, int yyRuleIndex )
        {
            int actionIndex;
            actionIndex = stack[yyState];
            return ActionTable.actions[RuleLhsTable.ruleLhs[yyRuleIndex] + GotoBaseTable.gotoBase[actionIndex]];
        }
        
        private void fatalParserError() throws ConfigException
        {
            throw new ConfigException ( 50006 );
        }
        
        private int[] enlargeStateStack( int[] stack )
        {
            // The stack grows by MAX_DEPTH_INCR each time. For example, 500 becomes 600, then 700.
            int[] newStack = new int[stack.length + MAX_DEPTH_INCR];
            for (int i=0; i<stack.length; i++)
              newStack[i] = stack[i];
            
            return newStack;
        }
        
        private OSDLNode[] enlargeResultStack( OSDLNode[] stack )
        {
            OSDLNode[] nstk = new OSDLNode[stack.length + MAX_DEPTH_INCR];
            for (int i=0; i<stack.length; i++)
              nstk[i] = stack[i];
            
            return nstk;
            
        }
    
  
  private OSDLLexer lexer;
  private OSDLModel osdlModel;
  
  /**
   * Token codes index the parse tables directly, so renumbering them needs new tables. They must
   * also match the codes the lexer returns.
   */
  public static final short OPEN_BRACE = 3;
      public static final short  CLOSE_BRACE = 4;
      
      public static final short  OPEN_PAREN = 5;
      public static final short	CLOSE_PAREN = 6;
      
      public static final short  DOT = 7;
      public static final short  COMMA = 8;
      public static final short  SEMI_COLON = 9;
      
      public static final short  STRING = 10;
  
      
      public static final short  SERVICE = 11;
      public static final short  NAMESPACE = 12;
      public static final short	KEYS = 13;
      public static final short	AS = 14;
      public static final short	WITH = 15;
      public static final short	WITHOUT = 16;
      public static final short	ASSOCIATION = 17;
      public static final short	DEPENDENT = 18;
      public static final short	MULTIPLICITY = 19;
      public static final short	PRINCIPAL = 20;
      public static final short  NAVIGATES = 21;
      public static final short	FROM = 22;
      public static final short	ENTITY = 23;
      public static final short	OVER = 24;
      public static final short  GENERATE = 25;
      public static final short  LOCAL = 26;
      public static final short  CONCURRENCYTOKEN = 27;
      public static final short  SERVICEOP = 28;
      public static final short  GET = 29;
      public static final short  POST = 30;
      public static final short  RETURNS = 31;

      public static final short  YYNOACTION = 0;
      /**
       * Token 0 is end of input.
       */
      public static final short  YYEOFTOKEN = 0;
      public static final short  YYERRTOKEN = 2;
      public static final short  YYETOKEN = 2;
      public static final short  YYSTART = 0;
      public static final short  YYSTOP = 7;
      public static final short  YYERR = 104;
      /**
       * Codes at or above YYUSED are reductions, and YYERR sits just below them.
       */
      public static final short  YYUSED = 105;
      
  private static final int P_OK = 1;        
  private static final int P_SYNTAX = 3;                                                 
    
  /**
   * Action words pack a reduce flag, a unit-reduce flag and a 14-bit rule number.
   */
  private static final int  RAW_REDUCTION = 0x8000;
  private static final int  RAW_UNIT_REDUCTION = 0x4000;
  private static final int RAW_MASK = 0x3fff;   
      private static final int MAX_DEPTH = 500;
      private static final  int MAX_DEPTH_INCR = 100;    
            
  
  static class ActionTable
  {  /* Action[] */
    static final int[] actions = {
      7, 0, 0, 6, 16, 53, 34, 88, 
      96, 79, 17, 31, 3, 48, 60, 41, 
      42, 21, 103, 97, 102, 80, 25, 19, 
      28, 71, 24, 43, 15, 29, 30, 67, 
      74, 45, 35, 90, 94, 89, 39, 75, 
      33, 100, 8, 78, 47, 62, 1, 55, 
      98, 59, 27, 91, 37, 85, 65, 23, 
      77, 82, 101, 50, 84, 69, 73, 20, 
      18, 14, 12, 11, 13, 32, 18, 14, 
      12, 11, 13, 5, 4, 10, 99, 93, 
      92, 93, 2, 10, 9, 26, 40, 54, 
      68, 81, 46, 44, 63, 70, 95, 86, 
      83, 57, 56, 52, 66, 87, 22, 36, 
      49, 51, 38, 64, 58, 61, 76, 72, 
      0
    };
  }
  
  static class ActionBaseTable
  {  /* ActionBase[] */
    static final short[] actionBase = {
      35, 0, 0, 32, 0, 0, 0, 0, 
      0, 0, 35, 17, 13, 36, 15, 0, 
      0, 4, 0, 30, 2, 24, 34, 28, 
      0, 0, 0, 17, 0, 23, 23, 34, 
      0, 6, 0, 0, 35, 28, 0, 0, 
      34, 0, 0, 0, 35, 7, 35, 0, 
      35, 0, 23, 0, 35, 21, 34, 0, 
      0, 0, 31, 22, 29, 31, 0, 36, 
      0, 33, 3, 13, 36, 0, 0, 34, 
      0, 34, 0, 0, 0, 0, 0, 0, 
      21, 0, 2, 0, 27, 25, 33, 0, 
      26, 0, 0, 0, 2, 11, 34, 0, 
      0, 26, 31, 0, 36, 0, 0, 0, 
      0
    };
  }
  
  static class GotoBaseTable
  {  /* GotoBase[] */
    static final short[] gotoBase = {
      50, 42, 0, 0, 0, 50, 28, 0, 
      0, 0, 52, 0, 0, 44, 0, 0, 
      0, 0, 34, 0, 0, 0, 52, 53, 
      0, 0, 44, 0, 0, 45, 44, 0, 
      0, 0, 0, 0, 52, 52, 0, 52, 
      44, 51, 50, 0, 51, 0, 52, 0, 
      0, 0, 46, 0, 53, 52, 44, 46, 
      0, 0, 53, 0, 0, 52, 0, 0, 
      0, 0, 0, 0, 44, 49, 0, 0, 
      0, 0, 0, 0, 0, 48, 0, 0, 
      53, 0, 0, 0, 0, 0, 0, 0, 
      25, 0, 0, 47, 0, 0, 0, 0, 
      0, 23, 0, 0, 0, 0, 0, 0, 
      0
    };
  }
  
  static class BitBaseTable
  {  /* BitBase[] */
    static final short[] bitBase = {
      0, 5, 10, 14, 16, 21, 26, 16, 
      16, 16, 30, 34, 34, 38, 34, 40, 
      16, 45, 49, 14, 52, 14, 13, 14, 
      16, 16, 56, 14, 16, 14, 14, 14, 
      16, 45, 16, 16, 7, 14, 16, 61, 
      60, 61, 61, 16, 38, 45, 38, 16, 
      14, 16, 14, 16, 19, 14, 18, 66, 
      16, 16, 70, 14, 14, 70, 16, 30, 
      16, 14, 75, 9, 59, 61, 16, 12, 
      16, 19, 16, 16, 16, 61, 16, 16, 
      14, 16, 61, 16, 14, 14, 13, 16, 
      14, 16, 16, 61, 75, 9, 38, 16, 
      16, 14, 14, 16, 37, 78, 16, 16, 
      16
    };
  }

  static class BitCheckTable
  {  /* BitCheck[] */
    static final short[] bitCheck = {
      0, 8, 0, 0, 0, 8, 16, 0, 
      0, 0, 1, 0, 0, 0, 0, 4, 
      0, 0, 0, 0, 0, 8, 0, 0, 
      0, 0, 16, 4, 130, 16, 0, 0, 
      16, 0, 0, 2, 0, 0, 0, 64, 
      0, 0, 0, 96, 0, 128, 0, 0, 
      0, 0, 4, 130, 16, 0, 0, 0, 
      0, 128, 1, 0, 0, 32, 0, 0, 
      0, 0, 32, 0, 0, 2, 0, 0, 
      0, 128, 0, 64, 0, 0, 0, 0, 
      20, 0, 0
    };
  }

  static class RuleLhsTable
  {  /* Rule_lhs[] */
    /**
     * One entry per rule, indexed by the rule number used in the switch in parse(). It gives the
     * nonterminal that the goto lookup uses.
     */
    static final short[] ruleLhs = {
      32, 32, 33, 34, 34, 35, 35, 36, 
      36, 36, 37, 40, 40, 46, 42, 42, 
      42, 43, 43, 43, 48, 48, 41, 41, 
      38, 49, 50, 51, 53, 54, 52, 52, 
      45, 45, 55, 55, 47, 56, 56, 56, 
      44, 44, 39, 39, 57, 57, 58, 58, 
      59 
    };
  }

  static class RuleLengthTable
  {  /* Rule_len[] */
    /**
     * Number of right-hand-side symbols per rule, in the same rule order. A zero marks an empty
     * alternative.
     */
    static final byte[] ruleLengths = {
      3, 2, 2, 3, 2, 1, 2, 2, 
      2, 2, 6, 3, 4, 3, 0, 2, 
      2, 0, 2, 4, 1, 3, 0, 2, 
      4, 2, 2, 2, 3, 2, 0, 6, 
      0, 4, 1, 3, 3, 3, 5, 5, 
      0, 2, 5, 5, 0, 2, 0, 3, 
      2 
    };
  }

  static class DefaultActionTable
  {  /* defact */
    /**
     * One entry per state, used when the token's bit is clear. The value 0 means a syntax error,
     * and any other value is a reduction action word.
     */
    static final int[] defaultActions = {
      0, 0, 0, 0, 32769, 0, 0, 32816, 
      32770, 32768, 0, 0, 0, 32790, 0, 0, 
      32772, 0, 32773, 0, 0, 0, 0, 0, 
      32777, 32776, 32782, 0, 32775, 0, 0, 0, 
      32774, 0, 32771, 32793, 32798, 0, 32794, 0, 
      32785, 0, 0, 32791, 32812, 0, 32812, 32779, 
      0, 32792, 0, 32795, 0, 0, 32808, 0, 
      32783, 32784, 32814, 0, 0, 32814, 32780, 0, 
      32796, 0, 0, 32788, 32800, 0, 32786, 0, 
      32810, 0, 32813, 32781, 32811, 0, 32797, 32804, 
      0, 32778, 0, 32809, 0, 0, 0, 32789, 
      0, 32787, 32815, 0, 0, 32802, 0, 32799, 
      32801, 0, 0, 32803, 32805, 0, 32806, 32807, 
      0 
    };
  }
  
}
