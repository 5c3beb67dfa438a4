-- What the tax authority's return would leave on the events sent (nothing is transmitted here): each
-- sent event finished (F), with its receipt and the XML sent and returned.
UPDATE TRIINC SET STATUSREG = 'F', NRORECIBO = '1-' || CHAVE, XMLEVENTO = '<Reinf><evtInfoContri id="' || IDEVENTO || '"/></Reinf>', XMLRETORNO = '<Reinf><retorno cdRetorno="0"/></Reinf>' WHERE STATUSREG = 'E';
UPDATE TRISTO SET STATUSREG = 'F', NRORECIBO = '2010-' || CHAVE, XMLEVENTO = '<Reinf><evtServTom id="' || IDEVENTO || '"/></Reinf>', XMLRETORNO = '<Reinf><retorno cdRetorno="0"/></Reinf>' WHERE STATUSREG = 'E';
UPDATE TRISPR SET STATUSREG = 'F', NRORECIBO = '2020-' || CHAVE, XMLEVENTO = '<Reinf><evtServPrest id="' || IDEVENTO || '"/></Reinf>', XMLRETORNO = '<Reinf><retorno cdRetorno="0"/></Reinf>' WHERE STATUSREG = 'E';
UPDATE TRIFEP SET STATUSREG = 'F', NRORECIBO = '2099-1', XMLEVENTO = '<Reinf><evtFechaEvPer id="' || IDEVENTO || '"/></Reinf>', XMLCONSULTA = '<Reinf><consulta/></Reinf>' WHERE STATUSREG = 'E';
UPDATE TRIREP SET STATUSREG = 'F', NRORECIBO = '2098-1', XMLEVENTO = '<Reinf><evtReabreEvPer id="' || IDEVENTO || '"/></Reinf>' WHERE STATUSREG = 'E';
