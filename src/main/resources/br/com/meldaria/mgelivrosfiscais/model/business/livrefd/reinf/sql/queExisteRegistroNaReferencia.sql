-- Rows of the event's table ($TABELA$) in the company's reference and environment, any sequence.
SELECT 1
FROM $TABELA$ EVT
WHERE EVT.CODEMP = :CODEMP
  AND EVT.DTREF = :DTREF
  AND EVT.TPAMB = :TPAMB
