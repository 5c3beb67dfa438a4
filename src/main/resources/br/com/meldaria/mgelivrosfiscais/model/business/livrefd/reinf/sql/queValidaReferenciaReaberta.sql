-- The reopening (R2098) of the current sequence of the reference is finished (F).
SELECT 1
FROM TRIREP EVT
WHERE EVT.CODEMP = :CODEMP
  AND EVT.DTREF = :DTREF
  AND EVT.TPAMB = :TPAMB
  AND EVT.SEQUENCIA = :SEQUENCIAATUAL
  AND EVT.STATUSREG = 'F'
