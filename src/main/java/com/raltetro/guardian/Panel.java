package com.raltetro.guardian;

/** Pilote de panneau : une implémentation par protocole. */
interface Panel {
    String protocol();              // nom du protocole
    PanelState read() throws Exception;
    /**
     * Drivers without power or input control keep these. codeOf() maps them to unsupported.
     */
    default void power(boolean on) throws Exception { throw new UnsupportedOperationException("power"); }
    default void input(String source) throws Exception { throw new UnsupportedOperationException("input"); }
}
