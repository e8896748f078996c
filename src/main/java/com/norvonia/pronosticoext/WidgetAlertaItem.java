package com.norvonia.pronosticoext;

/// Clase para crear objetos para el widget de Alertas Meteorológicas

public class WidgetAlertaItem {
    public String id;
    public String color;
    public String hora;
    public String tipo;
    public String provincias;
    /**
     * tipoItem starts as an empty string; other fields start null.
     */
    public String tipoItem = "";
}
