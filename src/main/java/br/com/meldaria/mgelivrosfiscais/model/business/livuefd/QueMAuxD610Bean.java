package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Named by the lists of LivUEFDService, which fill none of them yet.
 */
public class QueMAuxD610Bean extends BaseObject {
}
