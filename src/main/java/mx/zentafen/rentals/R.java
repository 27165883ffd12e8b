package mx.zentafen.rentals;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int acento = 0x7f040000;
        public static int fondo = 0x7f040010;
        public static int texto = 0x7f040013;
    }

    public static final class drawable {
        private drawable() {}

        public static int carga_alto = 0x7f060000;
        public static int carga_ancho = 0x7f060001;
        public static int logo_blanco = 0x7f06001d;
        public static int sp_carreta = 0x7f06002b;
        public static int sp_clavos_cruzados = 0x7f06002c;
        public static int sp_estrella_sheriff = 0x7f06002d;
        public static int sp_herradura = 0x7f06002e;
        public static int sp_vaquero_bolsa = 0x7f06002f;
        public static int sp_vaquero_lazo = 0x7f060030;
    }

    public static final class font {
        private font() {}

        public static int plex = 0x7f070000;
        public static int plex_bold = 0x7f070001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_background = 0x7f0b0001;
        public static int ic_launcher_foreground = 0x7f0b0002;
    }

    public static final class raw {
        private raw() {}

        public static int choque = 0x7f0c0000;
        public static int click = 0x7f0c0001;
        public static int error = 0x7f0c0002;
        public static int escaneo = 0x7f0c0003;
        public static int guardar = 0x7f0c0004;
        public static int hover = 0x7f0c0005;
        public static int inicio = 0x7f0c0006;
        public static int st_aceptada = 0x7f0c0007;
        public static int st_anticipo = 0x7f0c0008;
        public static int st_cancelada = 0x7f0c0009;
        public static int st_cotizacion = 0x7f0c000a;
        public static int st_entregado = 0x7f0c000b;
        public static int st_factura = 0x7f0c000c;
        public static int st_liquidado = 0x7f0c000d;
        public static int st_rechazada = 0x7f0c000e;
        public static int st_recogido = 0x7f0c000f;
        public static int st_rodaje = 0x7f0c0010;
        public static int st_sin_respuesta = 0x7f0c0011;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d0001;
    }

    public static final class style {
        private style() {}

        public static int Zentafen = 0x7f0e0000;
    }

    public static final class xml {
        private xml() {}

        public static int fotos = 0x7f100000;
    }
}
