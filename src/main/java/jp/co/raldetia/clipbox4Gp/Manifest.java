package jp.co.raldetia.clipbox4Gp;

/**
 * マニフェストをプログラムで扱うときに使用します.<br/>
 *
 */
public final class Manifest {

    /**
     * 権限名を定数として定義しています.
     */
    public static final class permission {
        /**
         * The permission entry for cloud-to-device messages.
         */
        public static final String C2D_MESSAGE = "jp.co.raldetia.clipbox4Gp.permission.C2D_MESSAGE";
    }
}
