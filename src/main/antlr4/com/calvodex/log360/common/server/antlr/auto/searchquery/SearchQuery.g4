/*
 * Basic search query: criteria "key comparator value" (comparators = != < >), bare or
 * "double quoted" values that search the message, ranges "key = [low TO high]", joined by
 * AND / OR and grouped with parentheses. The operator and comparator tokens keep the spaces
 * around them, since the translators copy their text as it stands.
 */
grammar SearchQuery;

query : expression (operator expression)* EOF ;

expression : leftPar expression (operator expression)* rightPar | rangeCriteria | regCriteria ;

regCriteria : key comparator value | defaultValue ;

rangeCriteria : rangeKey EQUAL LBRACKET rangeBound TO rangeBound RBRACKET ;

rangeKey : WORD ;

rangeBound : NUMS | DOUBLE_QUOTED_VALUE | WORD ;

operator : AND | OR ;

leftPar : LPAR ;

rightPar : RPAR ;

key : WORD ;

comparator : EQUAL | NOT_EQUAL | LESS | GREATER ;

value : quotedValue | unQuotedValue ;

defaultValue : defaultQuotedValue | defaultUnQuotedValue ;

quotedValue : DOUBLE_QUOTED_VALUE ;

unQuotedValue : WORD | NUMS ;

defaultQuotedValue : DOUBLE_QUOTED_VALUE ;

defaultUnQuotedValue : WORD | NUMS ;

AND : SPACE [aA] [nN] [dD] SPACE ;
OR : SPACE [oO] [rR] SPACE ;
TO : SPACE [tT] [oO] SPACE ;
EQUAL : SPACE? '=' SPACE? ;
NOT_EQUAL : SPACE? '!=' SPACE? ;
LESS : SPACE? '<' SPACE? ;
GREATER : SPACE? '>' SPACE? ;
LPAR : '(' ;
RPAR : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
NUMS : [0-9]+ ;
DOUBLE_QUOTED_VALUE : '"' ( '\\' . | ~["\\] )* '"' ;
WORD : ~[ \t\r\n()[\]"=!<>]+ ;
WS : [ \t\r\n]+ -> skip ;

fragment SPACE : [ \t\r\n]+ ;
