/**
 * 正弦查找表
 * 
 */
public final class SinTable extends Log {

    /**
     * Sine of an angle given in degrees, multiplied by 256.
     * 
     * @param _iAngle
     *            Angle in degrees
     * @return Sine of that angle, multiplied by 256
     ***/
    public static final int    sin     ( int _iAngle ) {
                                // Sine is odd, so the angle's sign is split off here and applied
                                // to the result last.
                                int sign = _iAngle < 0 ? -1 : 1;
                                // Java's % keeps the dividend's sign, so -200 % 360 is -200, and
                                // abs gives 200; the result is always in 0..359, which keeps every
                                // table index below in 0..90.
                                int angle = Math.abs(_iAngle % 360);
                                if (angle <= 90)
                                    return sinTable[angle] * sign;
                                if (angle <= 180)
                                    return sinTable[180 - angle] * sign;
                                // Each quadrant folds back onto 0..90 by symmetry. Tracing -200:
                                // angle 200 falls in this branch, giving -sinTable[20] * -1, which
                                // is +sinTable[20].
                                if (angle <= 270)
                                    return -sinTable[angle - 180] * sign;
                                return -sinTable[360 - angle] * sign;
                            }

    /* sine of 0..90 degrees, multiplied by 256 */
    private static final short sinTable[]={        
              0,      4,      9,     13,     18,     22,    27,   31,
             36,     40,     44,     49,     53,     58,    62,   66,
             71,     75,     79,     83,     88,     92,    96,  100,
             104,   108,    112,   116,    120,    124,   129,  132,
             136,   139,    143,   147,    150,    154,   158,  161,
             165,   168,    171,   175,    178,    181,   184,  187,
             190,   193,    196,   199,    202,    204,   207,  210,
             212,   215,    217,   219,    222,    224,   226,  228,
             230,   232,    234,   236,    237,    239,   241,  242,
             243,   245,    246,   247,    248,    249,   250,  251,
             252,   253,    254,   254,    255,    255,   255,  256,
             256,   256,    256 
            };
}
