package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.EstDTest;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.sandca.SandcaService;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.ecfReducaoZ.EcfReducaoZService;
import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService {
    /**
     * A put with an existing key replaces the earlier bean, so this holds at most one bean per
     * key. The map below keeps every bean under its key in a list.
     */
    private Map<String, QueMRegC425Bean> queMRegC425 = new HashMap<String, QueMRegC425Bean>();
    private Map<String, List<QueMRegC425Bean>> queMRegC425Locate = new HashMap<String, List<QueMRegC425Bean>>();
    private List<QueMRegC460Bean> queMRegC460 = new ArrayList<QueMRegC460Bean>();
    private List<QueMRegC470Bean> queMRegC470 = new ArrayList<QueMRegC470Bean>();
    private List<QueMRegC500Bean> queMRegC500 = new ArrayList<QueMRegC500Bean>();
    private List<QueMRegC510Bean> queMRegC510 = new ArrayList<QueMRegC510Bean>();
    /**
     * Like the other HashMaps here, iteration order is unspecified. Anything written by walking
     * this map has no stable order.
     */
    private Map<String, QueMRegC590Bean> queMRegC590 = new HashMap<String, QueMRegC590Bean>();
    private List<QueMAuxC600Bean> queMAuxC600 = new ArrayList<QueMAuxC600Bean>();
    private List<QueMAuxC610Bean> queMAuxC610 = new ArrayList<QueMAuxC610Bean>();
    private List<QueMRegC600Bean> queMRegC600 = new ArrayList<QueMRegC600Bean>();
    private List<QueMRegC601Bean> queMRegC601 = new ArrayList<QueMRegC601Bean>();
    private List<QueMRegC610Bean> queMRegC610 = new ArrayList<QueMRegC610Bean>();
    private List<QueMRegC690Bean> queMRegC690 = new ArrayList<QueMRegC690Bean>();
    private Map<String, QueMRegC800Bean> queMRegC800 = new HashMap<String, QueMRegC800Bean>();
    private Map<String, QueMRegC850Bean> queMRegC850 = new HashMap<String, QueMRegC850Bean>();
    private Map<String, QueMRegC860Bean> queMRegC860 = new HashMap<String, QueMRegC860Bean>();
    private Map<String, QueMRegC890Bean> queMRegC890 = new HashMap<String, QueMRegC890Bean>();

    private List<QueMRegD100Bean> queMRegD100 = new ArrayList<QueMRegD100Bean>();
    private List<QueMRegD101Bean> queMRegD101 = new ArrayList<QueMRegD101Bean>();
    private List<QueMRegD110Bean> queMRegD110 = new ArrayList<QueMRegD110Bean>();
    private List<QueMRegD120Bean> queMRegD120 = new ArrayList<QueMRegD120Bean>();
    private List<QueMRegD130Bean> queMRegD130 = new ArrayList<QueMRegD130Bean>();
    private List<QueMRegD140Bean> queMRegD140 = new ArrayList<QueMRegD140Bean>();
    private List<QueMRegD150Bean> queMRegD150 = new ArrayList<QueMRegD150Bean>();
    private List<QueMRegD160Bean> queMRegD160 = new ArrayList<QueMRegD160Bean>();
    private List<QueMRegD161Bean> queMRegD161 = new ArrayList<QueMRegD161Bean>();
    private List<QueMRegD170Bean> queMRegD170 = new ArrayList<QueMRegD170Bean>();
    private List<QueMRegD180Bean> queMRegD180 = new ArrayList<QueMRegD180Bean>();
    private Map<String, QueMRegD190Bean> queMRegD190 = new HashMap<String, QueMRegD190Bean>();
    private List<QueMRegD500Bean> queMRegD500 = new ArrayList<QueMRegD500Bean>();
    private List<QueMRegD510Bean> queMRegD510 = new ArrayList<QueMRegD510Bean>();
    private List<QueMRegD520Bean> queMRegD520 = new ArrayList<QueMRegD520Bean>();
    private List<QueMRegD530Bean> queMRegD530 = new ArrayList<QueMRegD530Bean>();
    private Map<String, QueMRegD590Bean> queMRegD590 = new HashMap<String, QueMRegD590Bean>();
    private List<QueMAuxD600Bean> queMAuxD600 = new ArrayList<QueMAuxD600Bean>();
    private List<QueMAuxD610Bean> queMAuxD610 = new ArrayList<QueMAuxD610Bean>();
    private List<QueMRegD600Bean> queMRegD600 = new ArrayList<QueMRegD600Bean>();
    private List<QueMRegD610Bean> queMRegD610 = new ArrayList<QueMRegD610Bean>();
    private List<QueMRegD620Bean> queMRegD620 = new ArrayList<QueMRegD620Bean>();
    private List<QueMRegD690Bean> queMRegD690 = new ArrayList<QueMRegD690Bean>();
    private List<QueMRegE100Bean> queMRegE100 = new ArrayList<QueMRegE100Bean>();

    private List<QueMRegE110Bean> queMRegE110 = new ArrayList<QueMRegE110Bean>();
    private List<QueMRegE111Bean> queMRegE111 = new ArrayList<QueMRegE111Bean>();
    private List<QueMRegE112Bean> queMRegE112 = new ArrayList<QueMRegE112Bean>();
    /**
     * Unlike the lists around it, this is a LinkedList. Each get(i) walks the list, so an indexed
     * loop over it costs quadratic time overall.
     */
    private List<QueMRegE113Bean> queMRegE113 = new LinkedList<QueMRegE113Bean>();
    private List<QueMRegE115Bean> queMRegE115 = new ArrayList<QueMRegE115Bean>();
    private List<QueMRegE116Bean> queMRegE116 = new ArrayList<QueMRegE116Bean>();

    private List<QueMRegE200Bean> queMRegE200 = new ArrayList<QueMRegE200Bean>();
    private List<QueMRegE210Bean> queMRegE210 = new ArrayList<QueMRegE210Bean>();
    private List<QueMRegE220Bean> queMRegE220 = new ArrayList<QueMRegE220Bean>();
    private List<QueMRegE230Bean> queMRegE230 = new ArrayList<QueMRegE230Bean>();
    private List<QueMRegE240Bean> queMRegE240 = new ArrayList<QueMRegE240Bean>();
    private List<QueMRegE250Bean> queMRegE250 = new ArrayList<QueMRegE250Bean>();

    private List<QueMRegE300Bean> queMRegE300 = new ArrayList<QueMRegE300Bean>();
    private List<QueMRegE310Bean> queMRegE310 = new ArrayList<QueMRegE310Bean>();
    private List<QueMRegE310V011Bean> queMRege310_V011 = new ArrayList<QueMRegE310V011Bean>();
    private List<QueMRegE311Bean> queMRegE311 = new ArrayList<QueMRegE311Bean>();
    private List<QueMRegE312Bean> queMRegE312 = new ArrayList<QueMRegE312Bean>();
    private List<QueMRegE313Bean> queMRegE313 = new ArrayList<QueMRegE313Bean>();
    private List<QueMRegE316Bean> queMRegE316 = new ArrayList<QueMRegE316Bean>();

    private List<QueMRegE500Bean> queMRegE500 = new ArrayList<QueMRegE500Bean>();
    private List<QueMRegE510Bean> queMRegE510 = new ArrayList<QueMRegE510Bean>();
    private List<QueMRegE520Bean> queMRegE520 = new ArrayList<QueMRegE520Bean>();
    private List<QueMRegE530Bean> queMRegE530 = new ArrayList<QueMRegE530Bean>();
    /**
     * This has the same bean type as the list above but is kept separate, so the two lists never
     * share entries.
     */
    private List<QueMRegE530Bean> queMRegE530_DFis = new ArrayList<QueMRegE530Bean>();
    /**
     * Unlike the collections around it, this starts null. It must be assigned before any get or
     * put, or that call throws NullPointerException.
     */
    private Map<BigDecimal, List<QueMRegE531Bean>> mapReg531List = null;

    /**
     * Starts null and must be assigned before use. Timestamp keys also compare nanoseconds, so two
     * dates that differ only in fractional seconds are separate keys.
     */
    private Map<Timestamp, List<QueMRegH005Bean>> mapRegH005List = null;
    private Map<Timestamp, List<QueMRegH010Bean>> mapRegH010List = null;
    private Map<String, List<QueMRegH020Bean>> mapRegH020List = null;

    private List<QueMRegG125Bean> queMRegG125 = new ArrayList<QueMRegG125Bean>();
    private List<QueMRegG110Bean> queMRegG110 = new ArrayList<QueMRegG110Bean>();
    /**
     * These TreeMaps iterate in String key order, so "10" comes before "9". Output that follows
     * this order depends on how the keys are formatted.
     */
    private Map<String, List<QueMRegG126Bean>> queMRegG126 = new TreeMap<String, List<QueMRegG126Bean>>();
    private Map<String, List<QueMRegG130Bean>> queMRegG130 = new TreeMap<String, List<QueMRegG130Bean>>();
    private Map<String, List<QueMRegG140Bean>> queMRegG140 = new TreeMap<String, List<QueMRegG140Bean>>();

    private List<QueMRegH005Bean> queMRegH005 = new ArrayList<QueMRegH005Bean>();
    private List<QueMRegH010Bean> queMRegH010 = new ArrayList<QueMRegH010Bean>();
    private List<QueMRegK200Bean> queMRegK200 = new ArrayList<QueMRegK200Bean>();
    /**
     * These LinkedHashMaps iterate in first-insertion order. Putting an existing key again
     * replaces the value but keeps the key's original position.
     */
    private Map<String, QueMRegK230Bean> queMRegK230 = new LinkedHashMap<String, QueMRegK230Bean>();
    /**
     * There are two key levels, so the inner map for an outer key must exist before an entry can
     * be added under it.
     */
    private Map<String, Map<String, QueMRegK235Bean>> queMRegK235 = new LinkedHashMap<String, Map<String, QueMRegK235Bean>>();
    private Map<String, QueMRegK250Bean> queMRegK250 = new LinkedHashMap<String, QueMRegK250Bean>();
    private Map<String, Map<String, QueMRegK255Bean>> queMRegK255 = new LinkedHashMap<String, Map<String, QueMRegK255Bean>>();

    private List<QueMReg0400Bean> queMReg0400 = new ArrayList<QueMReg0400Bean>();
    private List<QueMReg0450Bean> queMReg0450 = new ArrayList<QueMReg0450Bean>();
    private List<QueMReg0460Bean> queMReg0460 = new ArrayList<QueMReg0460Bean>();
    private List<QueMReg0500Bean> queMReg0500 = new ArrayList<QueMReg0500Bean>();
    private List<QueMReg0600Bean> queMReg0600 = new ArrayList<QueMReg0600Bean>();
    private List<QueMReg1600Bean> queMReg1600 = new ArrayList<QueMReg1600Bean>();
    private List<QueMReg1100Bean> queMReg1100 = new ArrayList<QueMReg1100Bean>();
    private List<QueMReg1105Bean> queMReg1105 = new ArrayList<QueMReg1105Bean>();
    private List<QueMReg1110Bean> queMReg1110 = new ArrayList<QueMReg1110Bean>();
    private List<QueMReg1200Bean> queMReg1200 = new ArrayList<QueMReg1200Bean>();
    private List<QueMReg1210Bean> queMReg1210 = new ArrayList<QueMReg1210Bean>();
    private List<QueMReg1910Bean> queMReg1910 = new ArrayList<QueMReg1910Bean>();
    private List<QueMReg1920Bean> queMReg1920 = new ArrayList<QueMReg1920Bean>();
    private List<QueMReg1921Bean> queMReg1921 = new ArrayList<QueMReg1921Bean>();
    private List<QueMReg1922Bean> queMReg1922 = new ArrayList<QueMReg1922Bean>();
    private List<QueMReg1923Bean> queMReg1923 = new ArrayList<QueMReg1923Bean>();
    private List<QueMReg1925Bean> queMReg1925 = new ArrayList<QueMReg1925Bean>();
    private List<QueMReg1926Bean> queMReg1926 = new ArrayList<QueMReg1926Bean>();
    private List<QueMReg9900Bean> queMReg9900List = new ArrayList<QueMReg9900Bean>();

    /**
     * Iteration follows String key order, as with the TreeMaps above.
     */
    private Map<String, List<rxMemD695Bean>> rxMemD695 = new TreeMap<String, List<rxMemD695Bean>>();

    /**
     * BigDecimal keys compare by scale as well as value, so 1 and 1.0 are different keys here.
     * Keys must be built with one consistent scale, or lookups miss and entries are duplicated.
     */
    private Map<BigDecimal, DynamicVO> mapCidadeIniPrestServicoCTePorNota = new HashMap<BigDecimal, DynamicVO>();

    /**
     * These service references start null and must be set before use.
     */
    private BasDTSIService dmTsi = null;
    private EstdNum dmNumeracao = null;
    private LivDEFD dmEFD = null;
    private LivDLiv dmLIV = null;
    private EstBibService estbib = null;
    private EstDTest dmEst;
    private SandcaService dmCamposAdicionais;
    private EcfReducaoZService dmReducaoZ;
    private SuvinilService dmSuvinil;
    private ImpostoProdutoEmpresaService impostoProdutoEmpresaService;

    /**
     * These have no access modifier, so any class in this package can read or replace them.
     */
    JdbcWrapper jdbc;

    EntityFacade entityFacade;

    /**
     * Starts false and the writers below start null. Code must check both before writing to or
     * closing either writer.
     */
    private boolean fbooCriouArqErro = false;
    private BufferedWriter arqErro = null;
    private BufferedWriter arqTemp = null;
    private boolean booConsideraImpRetido = false;

    /**
     * This is static but not final, so assigning it changes the value for every instance in the
     * running JVM.
     */
    private static int USAR_MAIOR_CUSTO = 4;

    /**
     * The value is compared as a String, so it matches "0" and never the number 0.
     */
    private static final String IND_EMIT_PROPRIA = "0";
}
