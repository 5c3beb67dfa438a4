-- The event (R2098, R2099...) is configured among the company's periodic Reinf events.
SELECT EVT.EVENTO
FROM TRIEVT EVT
WHERE EVT.CODEMP = :CODEMP
  AND EVT.EVENTO = :EVENTO
