package elvevik.tempmail;

// Permission names for C2D messaging
public final class Manifest {

    public static final class permission {
        /**
         * The package name followed by ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = "elvevik.tempmail.permission.C2D_MESSAGE";
    }
}
