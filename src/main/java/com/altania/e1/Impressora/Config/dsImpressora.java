package com.altania.e1.Impressora.Config;

/**
 * Tabela das impressoras que o SDK conhece: id do modelo, nome, VID/PID USB, página de código,
 * colunas e bobina. O id 0 é a impressora genérica, usada quando o modelo não está na tabela.
 * Os ids 15, 17 e 18 são os modelos de bobina estreita; os nomes das embarcadas são os modelos de
 * aparelho que Conexao reconhece. Os VID/PID USB são os desta tabela do projeto.
 */
public class dsImpressora {

    /**
     * Dados de hardware de um modelo de impressora.
     */
    public static class infoHW {
        public final int id;
        public final String modelo;
        public final int VID;
        public final int PID;
        /** Página de código (ESC t n), sempre abaixo de 0x80. */
        public final int codPage;
        /** Colunas da linha na fonte normal (A). */
        public final int numColunaA;
        /** Colunas da linha na fonte pequena (B), largura em que os recibos alinham os valores. */
        public final int numColunaB;
        /** Largura da bobina em milímetros (58 ou 80). */
        public final int larguraBobina;
        private final int tipoBobina;

        infoHW(int id, String modelo, int VID, int PID, int codPage, int numColunaA, int numColunaB,
               int larguraBobina, int tipoBobina) {
            this.id = id;
            this.modelo = modelo;
            this.VID = VID;
            this.PID = PID;
            this.codPage = codPage;
            this.numColunaA = numColunaA;
            this.numColunaB = numColunaB;
            this.larguraBobina = larguraBobina;
            this.tipoBobina = tipoBobina;
        }

        /**
         * @return 1 quando a linha separadora precisa de quebra de linha ao fim
         */
        public int getTipoBobinaAtual() {
            return tipoBobina;
        }
    }

    /**
     * Página de código 2 = PC850 (português).
     */
    private static final int CP850 = 2;

    /**
     * Devolve cópias novas a cada chamada, então quem altera um registro não muda a tabela.
     *
     * @return todos os modelos da tabela, o genérico (id 0) primeiro
     */
    public infoHW[] getImpressoras() {
        return new infoHW[]{
                new infoHW(0, "Generica", 0, 0, CP850, 48, 64, 80, 1),
                new infoHW(12, "T58", 0x0E1E, 0x0058, CP850, 32, 42, 58, 1),
                new infoHW(25, "T80", 0x0E1E, 0x0080, CP850, 48, 64, 80, 1),
                new infoHW(15, "EP5855", 0, 0, CP850, 32, 42, 58, 1),
                new infoHW(17, "MiniPDV M8", 0, 0, CP850, 32, 42, 58, 1),
                new infoHW(18, "MiniPDV M10", 0, 0, CP850, 32, 42, 58, 1),
        };
    }

    /**
     * @param id id do modelo
     * @return o registro do modelo, ou o da impressora genérica (id 0) se o id não está na tabela
     */
    public infoHW getIDHardwareImpressora(int id) {
        infoHW[] impressoras = getImpressoras();
        for (infoHW info : impressoras) {
            if (info.id == id) return info;
        }
        return impressoras[0];
    }
}
