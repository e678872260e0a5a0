/*
 * Holds one intersection's streets, bearings, pedestrian crossing phases and vehicle movements,
 * and converts them to and from a bracketed text encoding. parse() reads that text with regular
 * expressions into a new instance, encode() writes the current fields back in the same shape, and
 * describe() turns them into a readable summary. All three consult versionMajor and versionMinor:
 * the minor number selects how street directions are read, and supportsVehiclePhases() decides
 * whether vehicle movements are written and shown. A set of static sample intersections is built
 * by calling the setters in instance initializers. setVersion must run before setVehiclePhases,
 * because setVehiclePhases may raise an unsupported version to 1.1, and a later setVersion call
 * would overwrite that.
 */
package app.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are mutable: every setter writes straight into the fields. The static samples below
 * are shared public instances, so changing one through a setter changes it for every user of that
 * field.
 */
public class IntersectionInfo
{
    /** The tag to use for debugging. */
    private static final String logTag = "c";

    /**
     * Target version for upgradeVersion(). setVersion() copies its major and minor numbers into
     * the instance fields, so this shared object is only read there and is never stored by an
     * instance.
     */
    private static final Version defaultVersion = new Version(1, 2);


    /**   Version information of the encoded format. See encode() and parse().   */

    private int versionMajor = 1;
    /**
     * Together with versionMajor, this defaults to 1.1, which supportsVehiclePhases() accepts, so
     * a freshly constructed instance can take vehicle phases without a version change. parse()
     * overwrites both numbers and uses 0 when the minor tag is missing. The minor number also
     * selects how parse() reads dir entries.
     */
    private int versionMinor = 1;

    /** A unique identifier for the intersection. */
    private long id = 0;

    /** The streets for the intersection, including pedestrian crossing phases. */
    private Street[] streets = new Street[0];
    /** The vehicle phases for the intersection. */
    private Movement[] vehiclePhases = new Movement[0];


    /***********  Available intersection phasing definitions  ***********/

    public static IntersectionInfo intersectionA = new IntersectionInfo()
    {{
        // Each sample uses double-brace initialization: an anonymous subclass whose instance
        // initializer calls the setters right after the default constructor. setVersion comes
        // first so that setVehiclePhases sees the final version. At 1.1, setVehiclePhases makes no
        // adjustment.
        setVersion(new Version(1, 1));
        setId(65);
        // Two streets, each with two bearing constants and two crossing phases. The CrossingPhase
        // arguments follow the same order that parse() reads from a phase block: phase number,
        // compass direction, extra intervals.
        setStreets(new Street[] {
            new Street(new StreetName("", "A", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "First", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        // Movements are (from, to, ring) triplets, and parse() reads the third value as the ring.
        // Several movements may share a from direction and a ring, as north to south and north to
        // west both do on ring 2 here. describe() merges such movements onto one line.
        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.north, CompassDirection.west, 2),
            new Movement(CompassDirection.south, CompassDirection.north, 6),
            new Movement(CompassDirection.west, CompassDirection.north, 8),
            new Movement(CompassDirection.west, CompassDirection.south, 8)
        });
    }};

    /**
     * Same street layout as intersectionA, with a different ID and names. There are only four
     * movements, one for each from direction, on rings 2, 4, 6 and 8.
     */
    public static IntersectionInfo intersectionB = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(66);
        setStreets(new Street[] {
            new Street(new StreetName("", "B", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Second", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.south, CompassDirection.north, 6),
            new Movement(CompassDirection.west, CompassDirection.east, 8)
        });
    }};

    /**
     * Adds movements on rings 1 and 5 to the movements on rings 2, 4, 6 and 8, for six in all,
     * each on its own ring.
     */
    public static IntersectionInfo intersectionC = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(67);
        setStreets(new Street[] {
            new Street(new StreetName("", "C", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Third", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.north, CompassDirection.east, 5),
            new Movement(CompassDirection.south, CompassDirection.north, 6),
            new Movement(CompassDirection.west, CompassDirection.east, 8)
        });
    }};

    /**
     * The cross avenue appears as two Street entries whose StreetName prefixes differ. Each entry
     * has a single bearing and a single crossing phase, so a Street's bearing and phase arrays may
     * hold just one entry.
     */
    public static IntersectionInfo intersectionD = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(68);
        setStreets(new Street[] {
            new Street(new StreetName("", "D", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("West", "Fourth", "Avenue"), new Bearing[] {
                    Bearing.DEG_270
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2)
                }),
            new Street(new StreetName("East", "Fourth", "Avenue"), new Bearing[] {
                    Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        // East uses ring 4 for two movements and west uses ring 8 for two, so describe() prints
        // each of those pairs on one line joined with " and ".
        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.east, CompassDirection.south, 4),
            new Movement(CompassDirection.north, CompassDirection.east, 5),
            new Movement(CompassDirection.south, CompassDirection.north, 6),
            new Movement(CompassDirection.west, CompassDirection.east, 8),
            new Movement(CompassDirection.west, CompassDirection.north, 8)
        });
    }};

    /**
     * Eight movements, with exactly one on each ring from 1 to 8.
     */
    public static IntersectionInfo intersectionE = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(69);
        setStreets(new Street[] {
            new Street(new StreetName("", "E", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Fifth", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.west, CompassDirection.north, 3),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.north, CompassDirection.east, 5),
            new Movement(CompassDirection.south, CompassDirection.north, 6),
            new Movement(CompassDirection.east, CompassDirection.south, 7),
            new Movement(CompassDirection.west, CompassDirection.east, 8)
        });
    }};

    /**
     * Twelve movements over rings 1 to 8. Rings 2, 4, 6 and 8 each hold two movements that share a
     * from direction, and the other rings hold one each.
     */
    public static IntersectionInfo intersectionF = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(70);
        setStreets(new Street[] {
            new Street(new StreetName("", "F", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Sixth", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.north, CompassDirection.west, 2),
            new Movement(CompassDirection.west, CompassDirection.north, 3),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.east, CompassDirection.north, 4),
            new Movement(CompassDirection.north, CompassDirection.east, 5),
            new Movement(CompassDirection.south, CompassDirection.north, 6),
            new Movement(CompassDirection.south, CompassDirection.east, 6),
            new Movement(CompassDirection.east, CompassDirection.south, 7),
            new Movement(CompassDirection.west, CompassDirection.east, 8),
            new Movement(CompassDirection.west, CompassDirection.south, 8)
        });
    }};

    /**
     * Only four movements, two on ring 4 from east and two on ring 6 from south. The streets still
     * list crossing phases 2, 4, 6 and 8.
     */
    public static IntersectionInfo intersectionG = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(71);
        setStreets(new Street[] {
            new Street(new StreetName("", "G", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Seventh", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.east, CompassDirection.north, 4),
            new Movement(CompassDirection.south, CompassDirection.north, 6),
            new Movement(CompassDirection.south, CompassDirection.west, 6)
        });
    }};

    /**
     * Seven movements. Ring 4 holds three movements that all start at east, which describe() joins
     * into a single line with two " and " separators.
     */
    public static IntersectionInfo intersectionH = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(72);
        setStreets(new Street[] {
            new Street(new StreetName("", "H", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Eighth", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.north, CompassDirection.west, 2),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.east, CompassDirection.north, 4),
            new Movement(CompassDirection.east, CompassDirection.south, 4),
            new Movement(CompassDirection.south, CompassDirection.north, 6)
        });
    }};

    /**
     * The lettered street keeps only Bearing.DEG_180 and the crossing phase numbered 8, so the
     * layout has three bearings in all. Only three movements are defined.
     */
    public static IntersectionInfo intersectionI = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(73);
        setStreets(new Street[] {
            new Street(new StreetName("", "I", "Street"), new Bearing[] {
                    Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Ninth", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.east, CompassDirection.north, 4)
        });
    }};

    /**
     * Each of the three streets has a single bearing and a single crossing phase. The movements
     * use CompassDirection.ne and CompassDirection.nw alongside south.
     */
    public static IntersectionInfo intersectionJ = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(74);
        setStreets(new Street[] {
            new Street(new StreetName("", "J", "Street"), new Bearing[] {
                    Bearing.DEG_45
                }, new CrossingPhase[] {
                    new CrossingPhase(6, CompassDirection.ne, 2)
                }),
            new Street(new StreetName("", "Tenth", "Avenue"), new Bearing[] {
                    Bearing.DEG_315
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.nw, 2)
                }),
            new Street(new StreetName("", "South", "Road"), new Bearing[] {
                    Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(8, CompassDirection.south, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.nw, 1),
            new Movement(CompassDirection.nw, CompassDirection.ne, 3),
            new Movement(CompassDirection.ne, CompassDirection.nw, 4),
            new Movement(CompassDirection.south, CompassDirection.ne, 6),
            new Movement(CompassDirection.ne, CompassDirection.south, 7),
            new Movement(CompassDirection.nw, CompassDirection.south, 8)
        });
    }};

    public static IntersectionInfo intersectionK = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(75);
        setStreets(new Street[] {
            new Street(new StreetName("", "K", "Street"), new Bearing[] {
                    Bearing.DEG_45
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2)
                }),
            new Street(new StreetName("", "Eleventh", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        // Six movements on rings 2, 3, 4, 5 and 8. Ring 4 holds the two that start at east.
        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.ne, CompassDirection.west, 2),
            new Movement(CompassDirection.west, CompassDirection.ne, 3),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.east, CompassDirection.ne, 4),
            new Movement(CompassDirection.ne, CompassDirection.east, 5),
            new Movement(CompassDirection.west, CompassDirection.east, 8)
        });
    }};

    /**
     * The lettered street pairs Bearing.DEG_0 with Bearing.DEG_135. The twelve movements follow
     * the same ring pattern as intersectionF, with south replaced by CompassDirection.se
     * throughout.
     */
    public static IntersectionInfo intersectionL = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(76);
        setStreets(new Street[] {
            new Street(new StreetName("", "L", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_135
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Twelfth", "Avenue"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.se, CompassDirection.west, 1),
            new Movement(CompassDirection.north, CompassDirection.se, 2),
            new Movement(CompassDirection.north, CompassDirection.west, 2),
            new Movement(CompassDirection.west, CompassDirection.north, 3),
            new Movement(CompassDirection.east, CompassDirection.west, 4),
            new Movement(CompassDirection.east, CompassDirection.north, 4),
            new Movement(CompassDirection.north, CompassDirection.east, 5),
            new Movement(CompassDirection.se, CompassDirection.north, 6),
            new Movement(CompassDirection.se, CompassDirection.east, 6),
            new Movement(CompassDirection.east, CompassDirection.se, 7),
            new Movement(CompassDirection.west, CompassDirection.east, 8),
            new Movement(CompassDirection.west, CompassDirection.se, 8)
        });
    }};

    /**
     * Uses Bearing.DEG_292 and Bearing.DEG_247 for two of its three streets, with crossing phases
     * at wnw and wsw. The twelve movements follow intersectionF's ring pattern with south, west
     * and east replaced by wsw, wnw and se.
     */
    public static IntersectionInfo intersectionM = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(77);
        setStreets(new Street[] {
            new Street(new StreetName("", "M", "Street"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_135
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(6, CompassDirection.se, 2)
                }),
            new Street(new StreetName("", "Thirteenth", "Avenue"), new Bearing[] {
                    Bearing.DEG_292
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.wnw, 2)
                }),
            new Street(new StreetName("West", "Southwest", "Boulevard"), new Bearing[] {
                    Bearing.DEG_247
                }, new CrossingPhase[] {
                    new CrossingPhase(8, CompassDirection.wsw, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.wsw, CompassDirection.wnw, 1),
            new Movement(CompassDirection.north, CompassDirection.wsw, 2),
            new Movement(CompassDirection.north, CompassDirection.wnw, 2),
            new Movement(CompassDirection.wnw, CompassDirection.north, 3),
            new Movement(CompassDirection.se, CompassDirection.wnw, 4),
            new Movement(CompassDirection.se, CompassDirection.north, 4),
            new Movement(CompassDirection.north, CompassDirection.se, 5),
            new Movement(CompassDirection.wsw, CompassDirection.north, 6),
            new Movement(CompassDirection.wsw, CompassDirection.se, 6),
            new Movement(CompassDirection.se, CompassDirection.wsw, 7),
            new Movement(CompassDirection.wnw, CompassDirection.se, 8),
            new Movement(CompassDirection.wnw, CompassDirection.wsw, 8)
        });
    }};

    /**
     * Four streets, each with exactly one crossing phase, although the third street has two
     * bearings. The fifteen movements reach rings 9 and 10, so ring numbers are not limited to 1
     * through 8.
     */
    public static IntersectionInfo intersectionPickering = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(78);
        setStreets(new Street[] {
            new Street(new StreetName("", "Pickering", "Avenue"), new Bearing[] {
                    Bearing.DEG_0
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2)
                }),
            new Street(new StreetName("", "Santa Fe Springs", "Road"), new Bearing[] {
                    Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Whittier", "Boulevard"), new Bearing[] {
                    Bearing.DEG_315, Bearing.DEG_135
                }, new CrossingPhase[] {
                    new CrossingPhase(6, CompassDirection.east, 2)
                }),
            new Street(new StreetName("", "Washington", "Boulevard"), new Bearing[] {
                    Bearing.DEG_270
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2)
                })
            });

        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.north, CompassDirection.west, 2),
            new Movement(CompassDirection.west, CompassDirection.north, 3),
            new Movement(CompassDirection.se, CompassDirection.nw, 4),
            new Movement(CompassDirection.se, CompassDirection.west, 4),
            new Movement(CompassDirection.nw, CompassDirection.north, 5),
            new Movement(CompassDirection.south, CompassDirection.north, 6),
            new Movement(CompassDirection.south, CompassDirection.nw, 6),
            new Movement(CompassDirection.north, CompassDirection.se, 7),
            new Movement(CompassDirection.west, CompassDirection.se, 8),
            new Movement(CompassDirection.west, CompassDirection.south, 8),
            new Movement(CompassDirection.se, CompassDirection.south, 9),
            new Movement(CompassDirection.nw, CompassDirection.se, 10),
            new Movement(CompassDirection.nw, CompassDirection.south, 10)
        });
    }};

    /**
     * The third street has two bearings and an empty CrossingPhase array, so a Street may carry no
     * crossing phase at all.
     */
    public static IntersectionInfo intersectionClark = new IntersectionInfo()
    {{
        setVersion(new Version(1, 1));
        setId(79);
        setStreets(new Street[] {
            new Street(new StreetName("", "Clark", "Avenue"), new Bearing[] {
                    Bearing.DEG_0, Bearing.DEG_180
                }, new CrossingPhase[] {
                    new CrossingPhase(4, CompassDirection.north, 2),
                    new CrossingPhase(8, CompassDirection.south, 2)
                }),
            new Street(new StreetName("East", "Stearns", "Street"), new Bearing[] {
                    Bearing.DEG_270, Bearing.DEG_90
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.west, 2),
                    new CrossingPhase(6, CompassDirection.east, 2)
                }),
            new Street(new StreetName("East", "Los Coyotes", "Diagonal"), new Bearing[] {
                    Bearing.DEG_45, Bearing.DEG_225
                }, new CrossingPhase[0])
            });

        // Thirty movements over rings 1 to 12, most rings holding two or three movements from the
        // same direction.
        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 1),
            new Movement(CompassDirection.south, CompassDirection.sw, 1),
            new Movement(CompassDirection.north, CompassDirection.south, 2),
            new Movement(CompassDirection.north, CompassDirection.west, 2),
            new Movement(CompassDirection.north, CompassDirection.sw, 2),
            new Movement(CompassDirection.sw, CompassDirection.west, 3),
            new Movement(CompassDirection.sw, CompassDirection.north, 3),
            new Movement(CompassDirection.ne, CompassDirection.sw, 4),
            new Movement(CompassDirection.ne, CompassDirection.west, 4),
            new Movement(CompassDirection.ne, CompassDirection.north, 4),
            new Movement(CompassDirection.west, CompassDirection.north, 5),
            new Movement(CompassDirection.west, CompassDirection.ne, 5),
            new Movement(CompassDirection.east, CompassDirection.ne, 6),
            new Movement(CompassDirection.east, CompassDirection.north, 6),
            new Movement(CompassDirection.east, CompassDirection.west, 6),
            new Movement(CompassDirection.north, CompassDirection.east, 7),
            new Movement(CompassDirection.north, CompassDirection.ne, 7),
            new Movement(CompassDirection.south, CompassDirection.north, 8),
            new Movement(CompassDirection.south, CompassDirection.ne, 8),
            new Movement(CompassDirection.south, CompassDirection.east, 8),
            new Movement(CompassDirection.ne, CompassDirection.east, 9),
            new Movement(CompassDirection.ne, CompassDirection.south, 9),
            new Movement(CompassDirection.sw, CompassDirection.ne, 10),
            new Movement(CompassDirection.sw, CompassDirection.east, 10),
            new Movement(CompassDirection.sw, CompassDirection.south, 10),
            new Movement(CompassDirection.east, CompassDirection.south, 11),
            new Movement(CompassDirection.east, CompassDirection.sw, 11),
            new Movement(CompassDirection.west, CompassDirection.east, 12),
            new Movement(CompassDirection.west, CompassDirection.south, 12),
            new Movement(CompassDirection.west, CompassDirection.sw, 12)
        });
    }};

    public static IntersectionInfo intersectionDuckCreek = new IntersectionInfo()
    {{
        // The only sample at version 1.2. Its bearings are built as Bearing(degrees, direction)
        // pairs instead of constants, which matches the [degrees][code] dir form that parse()
        // expects for minor 2 and above.
        setVersion(new Version(1, 2));
        setId(80);
        setStreets(new Street[] {
            new Street(new StreetName("", "Duck Creek", "Drive"), new Bearing[] {
                    new Bearing(315, CompassDirection.north),
                    new Bearing(135, CompassDirection.south)
                }, new CrossingPhase[] {
                    new CrossingPhase(8, CompassDirection.north, 2),
                    new CrossingPhase(4, CompassDirection.south, 2)
                }),
            new Street(new StreetName("", "Wynn Joyce", "Road"), new Bearing[] {
                    new Bearing(45, CompassDirection.east)
                }, new CrossingPhase[] {
                    new CrossingPhase(2, CompassDirection.east, 2)
                }),
            new Street(new StreetName("", "La Prada", "Drive"), new Bearing[] {
                    new Bearing(225, CompassDirection.west)
                }, new CrossingPhase[] {
                    new CrossingPhase(6, CompassDirection.west, 2)
                })
            });

        // These movements are not listed in ring order. describe() sorts by from direction and
        // ring through TreeMap, so the array order affects only the order within one group.
        setVehiclePhases(new Movement[] {
            new Movement(CompassDirection.south, CompassDirection.west, 5),
            new Movement(CompassDirection.north, CompassDirection.south, 6),
            new Movement(CompassDirection.east, CompassDirection.west, 8),
            new Movement(CompassDirection.east, CompassDirection.south, 3),
            new Movement(CompassDirection.north, CompassDirection.east, 1),
            new Movement(CompassDirection.south, CompassDirection.north, 2),
            new Movement(CompassDirection.west, CompassDirection.east, 4),
            new Movement(CompassDirection.west, CompassDirection.north, 7)
        });
    }};


    /**
     * Parses the given encoded intersection information into a new instance of IntersectionInfo.
     * @return The new instance of IntersectionInfo created, or null if the information is empty
     *         or of an unsupported version.
     */
    public static IntersectionInfo parse(String intersectionInfo)
    {
        // Remains null for empty input and for unsupported major versions. It is replaced only
        // after a version 1 parse finishes.
        IntersectionInfo res = null;

        // Only continue if the intersection data was provided.
        if (intersectionInfo != null && intersectionInfo.length() > 0)
        {
            // Both start at 0, so input without a ver tag fails the major-version check below and
            // parse() returns null. A missing minor tag leaves the minor version at 0.
            int versionMajor = 0;
            int versionMinor = 0;

            // Read the version expression.
            Pattern validVersion = Pattern.compile("ver\\[[^]]*\\]");
            Matcher versionMatcher = validVersion.matcher(intersectionInfo);
            if (versionMatcher.find())
            {
                // Store version int
                String verItem = intersectionInfo.substring(versionMatcher.start() + 4, versionMatcher.end() - 1);
                // find() takes the first ver[...] anywhere in the text. The substring skips the
                // four characters of "ver[" and drops the closing bracket, so "ver[1]" yields "1".
                // A non-numeric value makes parseInt throw NumberFormatException, which this
                // method does not catch.
                versionMajor = Integer.parseInt(verItem);
            }
            // Read the optional (v1.1 and above) version expression.
            versionMatcher = Pattern.compile("minor\\[[^]]*\\]").matcher(intersectionInfo);
            // Same extraction with "minor[", which is six characters long. For example,
            // "ver[1]minor[2]" gives version 1.2, while "ver[1]" alone gives 1.0.
            if (versionMatcher.find())
            {
                // Store minor version int
                String verItem = intersectionInfo.substring(versionMatcher.start() + 6, versionMatcher.end() - 1);
                versionMinor = Integer.parseInt(verItem);
            }

            Log.d(logTag, "Ver: " + versionMajor + "." + versionMinor);

            // Currently, the only supported version is 1.
            if (versionMajor == 1)
            {
                // Parse the version 1 file.
                IntersectionInfo info = new IntersectionInfo();
                // The parsed numbers replace the constructor defaults of 1.1. A version 1 input
                // without a minor tag therefore ends up as 1.0, for which supportsVehiclePhases()
                // is false.
                info.versionMajor = versionMajor;
                info.versionMinor = versionMinor;

                // Read the intersection ID expression.
                Matcher idMatcher = Pattern.compile("id\\[[^]]*\\]").matcher(intersectionInfo);
                // Only the first id[...] match is used, and the three characters of "id[" are
                // skipped, so "id[80]" gives 80. Without the tag the ID stays 0. A non-numeric
                // value throws NumberFormatException out of parse().
                if (idMatcher.find()) {
                    String id = intersectionInfo.substring(idMatcher.start() + 3, idMatcher.end() - 1);
                    info.id = Long.parseLong(id);
                    Log.d(logTag, "ID: " + info.id);
                }

                // Read the individual street descriptions.
                ArrayList<Street> streets = new ArrayList<>();
                // "." does not match line terminators by default, so each match runs from
                // "street{" to the end of its line. The substring then skips the seven characters
                // of "street{" and drops the last character of the line. Each street entry must
                // therefore sit on one line, and the next find() continues after it.
                Pattern streetsFinder = Pattern.compile("street\\{.+");
                Matcher streetMatcher = streetsFinder.matcher(intersectionInfo);
                while (streetMatcher.find())
                {
                    String streetDef = intersectionInfo.substring(streetMatcher.start() + 7, streetMatcher.end() - 1);
                    // Stays null unless a name{...} block with exactly three bracketed parts is
                    // found. While street is null, the dir and phase steps below add nothing, and
                    // the entry is left out of the result.
                    Street street = null;

                    // Parse the three-part street name.
                    Pattern streetNameParts = Pattern.compile("name\\{[^}]*\\}");
                    Matcher streetNameMatcher = streetNameParts.matcher(streetDef);
                    if (streetNameMatcher.find())
                    {
                        // Skips the five characters of "name{" and the closing brace. Each [...]
                        // inside, including an empty "[]", becomes one list entry, so
                        // "name{[][A][Street]}" gives "", "A" and "Street" in StreetName argument
                        // order.
                        String streetNameLine = streetDef.substring(streetNameMatcher.start() + 5, streetNameMatcher.end() - 1);
                        Pattern streetNamePart = Pattern.compile("\\[[^]]*\\]");
                        Matcher streetNamePartMatcher = streetNamePart.matcher(streetNameLine);
                        ArrayList<String> streetNameInfo = new ArrayList<>();
                        while (streetNamePartMatcher.find())
                        {
                            String streetNamePartInfo = streetNameLine.substring(streetNamePartMatcher.start() + 1, streetNamePartMatcher.end() - 1);
                            streetNameInfo.add(streetNamePartInfo);
                        }
                        // Any count other than three is rejected without a log message. The street
                        // starts with empty bearing and phase arrays, which the dir and phase
                        // steps below fill through addBearing and addPhase.
                        if (streetNameInfo.size() == 3)
                        {
                            StreetName streetName = new StreetName(streetNameInfo.get(0), streetNameInfo.get(1), streetNameInfo.get(2));
                            Log.d(logTag, "StreetName: " + streetName.displayName());
                            street = new Street(streetName, new Bearing[0], new CrossingPhase[0]);
                        }
                    }

                    // Parse the available compass directions for each direction of travel.
                    if (versionMinor <= 1)
                    {
                        // For minor 0 and 1, each bracket part is a single compass code.
                        Pattern directions = Pattern.compile("dir\\{[^}]+\\}");
                        // Covers minor 0 and 1. This pattern needs at least one character between
                        // the braces, so "dir{}" is not matched. Every dir block on the street
                        // line is read, and each bracketed code becomes a bearing at that
                        // direction's degrees().
                        Matcher directionsMatcher = directions.matcher(streetDef);
                        while (directionsMatcher.find())
                        {
                            try
                            {
                                String direction = streetDef.substring(directionsMatcher.start() + 4, directionsMatcher.end() - 1);
                                Pattern directionInfo = Pattern.compile("\\[[^]]*\\]");
                                Matcher directionInfoMatcher = directionInfo.matcher(direction);
                                while (directionInfoMatcher.find())
                                {
                                    String directionPart = direction.substring(directionInfoMatcher.start() + 1, directionInfoMatcher.end() - 1);
                                    // A null result from fromCode is skipped, and so is every code
                                    // when the street name failed to parse. An exception inside
                                    // one dir block is logged, and the loop moves on to the next
                                    // block.
                                    CompassDirection dirItem = CompassDirection.fromCode(directionPart);
                                    if (dirItem != null && street != null)
                                    {
                                        street.addBearing(new Bearing(dirItem.degrees()));
                                        Log.d(logTag, "  Dir_" + street.getBearings().length + ": " + dirItem.displayName());
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                Log.d(logTag, "Exception in Directions: " + ex.getMessage());
                            }
                        }
                    }
                    else if (versionMinor >= 2)
                    {
                        if (street != null)
                        {
                            // This pattern accepts empty braces, but an empty block yields no
                            // parts and fails the two-part check below.
                            Pattern directions = Pattern.compile("dir\\{[^}]*\\}");
                            Matcher directionsMatcher = directions.matcher(streetDef);
                            while (directionsMatcher.find())
                            {
                                try
                                {
                                    String direction = streetDef.substring(directionsMatcher.start() + 4, directionsMatcher.end() - 1);
                                    Pattern directionInfo = Pattern.compile("\\[[^]]*\\]");
                                    Matcher directionInfoMatcher = directionInfo.matcher(direction);
                                    ArrayList<String> directionParts = new ArrayList<>();
                                    while (directionInfoMatcher.find())
                                    {
                                        directionParts.add(direction.substring(directionInfoMatcher.start() + 1, directionInfoMatcher.end() - 1));
                                    }
                                    // A block is used only when it has exactly two parts,
                                    // [degrees][code]. For example, "dir{[315][]}" gives a bearing
                                    // of 315 with a null direction, because an empty code skips
                                    // fromCode. A non-numeric degrees value is caught by the inner
                                    // handler, so only that block is dropped.
                                    if (directionParts.size() == 2)
                                    {
                                        try
                                        {
                                            // Format: [degrees][optional compass direction code]
                                            int degrees = Integer.parseInt(directionParts.get(0));
                                            CompassDirection dir = null;
                                            if (directionParts.get(1).length() > 0)
                                                dir = CompassDirection.fromCode(directionParts.get(1));

                                            // Add this bearing to the list.
                                            street.addBearing(new Bearing(degrees, dir));
                                        }
                                        catch (Exception ex)
                                        {
                                            Log.d(logTag, "Error parsing Direction line: " + direction + " (" + ex.getMessage() + ")");
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    Log.d(logTag, "Exception in Directions: " + ex.getMessage());
                                }
                            }
                        }
                    }

                    // Parse the pedestrian phases for this street.
                    Pattern phaseInfo = Pattern.compile("phase\\{[^}]+\\}");
                    // Reads every phase{...} block on the street line. "phase{" is six characters
                    // long, and the pattern requires a non-empty body.
                    Matcher phaseInfoMatcher = phaseInfo.matcher(streetDef);
                    while (phaseInfoMatcher.find())
                    {
                        try
                        {
                            String phInfo = streetDef.substring(phaseInfoMatcher.start() + 6, phaseInfoMatcher.end() - 1);
                            Pattern phaseInfoParts = Pattern.compile("\\[[^]]*\\]");
                            Matcher phaseInfoPartsMatcher = phaseInfoParts.matcher(phInfo);
                            ArrayList<String> phaseInfoPartsArray = new ArrayList<>();
                            while (phaseInfoPartsMatcher.find())
                            {
                                String phaseInfoPart = phInfo.substring(phaseInfoPartsMatcher.start() + 1, phaseInfoPartsMatcher.end() - 1);
                                phaseInfoPartsArray.add(phaseInfoPart);
                            }
                            // Exactly three parts are required, so "phase{[4][code][2]}" becomes a
                            // CrossingPhase with phase 4, the direction for that code and 2 extra
                            // intervals. A non-numeric number throws inside the try and loses only
                            // that block. A null direction or a null street skips the block
                            // without logging.
                            if (phaseInfoPartsArray.size() == 3)
                            {
                                // Format: [phase number][compass direction code][extra intervals]
                                int phaseNum = Integer.parseInt(phaseInfoPartsArray.get(0));
                                int extraIntervals = Integer.parseInt(phaseInfoPartsArray.get(2));
                                CompassDirection dir = CompassDirection.fromCode(phaseInfoPartsArray.get(1));
                                if (street != null && dir != null)
                                {
                                    CrossingPhase phase = new CrossingPhase(phaseNum, dir, extraIntervals);
                                    street.addPhase(phase);
                                    Log.d(logTag, "  PhaseInfo_" + street.getPhases().length + ": " + phase.summary());
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.d(logTag, "Exception in PhaseInfo: " + ex.getMessage());
                        }
                    }

                    // Add this new street to the list.
                    if (street != null)
                        streets.add(street);
                }

                // Copies the list in the order the street lines appeared, so array indexes follow
                // the input order. With no valid street lines, the array is empty rather than
                // null.
                info.streets = new Street[streets.size()];
                for (int i = 0; i < info.streets.length; ++i)
                    info.streets[i] = streets.get(i);

                // Read the vehicle phase groupings.
                ArrayList<Movement> vphases = new ArrayList<>();
                // Only the first vphases{...} block is read. "vphases{" is eight characters long,
                // and the body is split on commas, so each piece should hold one [from][to][ring]
                // triplet. Vehicle phases are read whatever the minor version; encode() and
                // describe() check supportsVehiclePhases() separately.
                Pattern vfind = Pattern.compile("vphases\\{[^}]*\\}");
                Matcher vmatch = vfind.matcher(intersectionInfo);
                if (vmatch.find())
                {
                    try
                    {
                        String vmatchLine = intersectionInfo.substring(vmatch.start() + 8, vmatch.end() - 1);
                        String[] phaseCandidates = vmatchLine.split(",");
                        for (String candidate : phaseCandidates)
                        {
                            Pattern vphaseFind = Pattern.compile("\\[[^]]*\\]");
                            Matcher vphaseMatch = vphaseFind.matcher(candidate);
                            ArrayList<String> vphaseParts = new ArrayList<>();
                            while (vphaseMatch.find())
                            {
                                // Collect the triplet tokens: [from][to][ring]
                                vphaseParts.add(candidate.substring(vphaseMatch.start() + 1, vphaseMatch.end() - 1));
                            }
                            // Pieces with any count other than three parts are dropped without a
                            // log message.
                            if (vphaseParts.size() == 3)
                            {
                                CompassDirection from = null;
                                CompassDirection to = null;
                                Integer ring = null;
                                // Only NumberFormatException is caught here; it leaves ring null,
                                // so the triplet is skipped. Any other exception escapes to the
                                // outer catch, which abandons the remaining pieces but keeps the
                                // movements already collected.
                                try
                                {
                                    from = CompassDirection.fromCode(vphaseParts.get(0));
                                    to = CompassDirection.fromCode(vphaseParts.get(1));
                                    ring = Integer.parseInt(vphaseParts.get(2));
                                }
                                catch (NumberFormatException ex)
                                {
                                    Log.d(logTag, "NumberFormatException in VehiclePhase " + candidate + " - " + ex.getMessage());
                                }
                                if (from != null && to != null && ring != null)
                                {
                                    // Add this movement triplet.
                                    vphases.add(new Movement(from, to, ring));
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.d(logTag, "Exception in VehiclePhases: " + ex.getMessage());
                    }
                }
                // When no triplet survives, the field keeps the empty array from its initializer,
                // so a parsed instance never holds null vehicle phases.
                if (vphases.size() > 0)
                {
                    info.vehiclePhases = vphases.toArray(new Movement[0]);
                }

                res = info;
            }
            else
            {
                // Also reached when the ver tag is missing, which leaves major at 0, or when it
                // names any major version other than 1. The caller then gets null.
                Log.d(logTag, "Error in intersection info file or file of unknown version.");
            }
        }
        return res;
    }

    /**
     * Builds a multi-line summary with CRLF line endings. It lists the version, the ID and each
     * street's display text, then the vehicle movements grouped by from direction and ring, but
     * only when the version supports them and includeVehiclePhases is true. The context is passed
     * only to Street.toDisplayText.
     */
    public String describe(Context context, boolean includeVehiclePhases)
    {
        StringBuilder out = new StringBuilder();
        out.append("Intersection Info:");
        out.append("\r\n");

        out.append("  File Version v"); out.append(versionMajor); out.append("."); out.append(versionMinor);
        out.append("\r\n");

        out.append("  ID: "); out.append(id);
        out.append("\r\n");

        out.append("  Streets:");
        out.append("\r\n");
        // A null or empty street array prints "None.". No line break is added after each street
        // here, so any separation between streets comes from the text that toDisplayText returns.
        if (streets != null && streets.length > 0)
        {
            for (Street street : streets)
            {
                out.append("  - "); out.append(street.toDisplayText(context));
            }
        }
        else
        {
            out.append("    None.");
            out.append("\r\n");
        }

        // Both conditions must hold. A 1.0 instance, or a false flag, omits the whole vehicle
        // section, including the "No vehicle phases assigned." line.
        if (supportsVehiclePhases() && includeVehiclePhases)
        {
            if (vehiclePhases != null && vehiclePhases.length > 0)
            {
                out.append("  Vehicle Phases:");
                out.append("\r\n");

                // Groups movements first by from direction and then by ring. TreeMap sorts both
                // levels, by CompassDirection's natural ordering and by ascending ring number, so
                // the printed order does not depend on the array order. Movements within one group
                // keep their array order.
                TreeMap<CompassDirection, TreeMap<Integer, ArrayList<Movement>>> phaseTree = new TreeMap<>();
                for (Movement movement : vehiclePhases)
                {
                    TreeMap<Integer, ArrayList<Movement>> ringPhases = phaseTree.get(movement.getFrom());
                    if (ringPhases == null)
                        ringPhases = new TreeMap<>();

                    ArrayList<Movement> singlePhases = ringPhases.get(movement.getRing());
                    if (singlePhases == null)
                        singlePhases = new ArrayList<>();

                    singlePhases.add(movement);
                    // These put calls store the map and list when they were just created. For ones
                    // already present, they store the same object again, which changes nothing.
                    ringPhases.put(movement.getRing(), singlePhases);
                    phaseTree.put(movement.getFrom(), ringPhases);
                }

                for (Map.Entry<CompassDirection, TreeMap<Integer, ArrayList<Movement>>> entry : phaseTree.entrySet())
                {
                    TreeMap<Integer, ArrayList<Movement>> ringTree = entry.getValue();
                    for (Map.Entry<Integer, ArrayList<Movement>> entryRings : ringTree.entrySet())
                    {
                        ArrayList<Movement> movements = entryRings.getValue();
                        if (movements != null && movements.size() >= 1)
                        {
                            // Prints one line per (from, ring) group. The first movement supplies
                            // the ring, origin and first destination, and each further movement
                            // adds " and " plus its destination. For intersectionA, ring 2's two
                            // north movements print as "     2: From " followed by north's display
                            // name, " to ", south's name, " and ", and west's name.
                            Movement movement = movements.get(0);

                            out.append("     "); out.append(movement.getRing());
                            out.append(": From "); out.append(movement.getFrom().displayName());
                            out.append(" to "); out.append(movement.getTo().displayName());

                            if (movements.size() > 1)
                            {
                                for (int j = 1; j < movements.size(); ++j)
                                {
                                    out.append(" and ");
                                    movement = movements.get(j);
                                    out.append(movement.getTo().displayName());
                                }
                            }

                            out.append("\r\n");
                        }
                    }
                }
            }
            else
            {
                out.append("  No vehicle phases assigned.");
                out.append("\r\n");
            }
        }

        return out.toString();
    }

    public long getId() {
        return id;
    }

    public Street[] getStreets() {
        // Replaces a null field with an empty array and stores that array, so a null passed to
        // setStreets becomes empty on first read. The stored array itself is returned, not a copy,
        // so changes to its elements show up in this instance.
        if (streets == null)
            streets = new Street[0];
        return streets;
    }

    public Movement[] getVehiclePhases() {
        // Same lazy replacement as getStreets(). The returned array is the stored one, not a copy.
        if (vehiclePhases == null)
            vehiclePhases = new Movement[0];
        return vehiclePhases;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Stores the array reference as given, null included. encode() loops over the field directly
     * rather than through getStreets(), so the field must be non-null before encode() is called.
     */
    public void setStreets(Street[] streets) {
        this.streets = streets;
    }

    public void setVehiclePhases(Movement[] movements) {
        // Only a non-empty array triggers the change, and only when supportsVehiclePhases() is
        // false. Version 1.0, or any major version below 1, becomes 1.1, so encode() will write
        // the movements. A null or empty array leaves the version unchanged.
        if (!supportsVehiclePhases() && movements != null && movements.length > 0) {
            // Make sure the backing file version supports vehicle phases.
            versionMajor = 1; versionMinor = 1;
        }
        vehiclePhases = movements;
    }

    public void setVersion(Version version) {
        // A null version is ignored and the current numbers stay. Vehicle phases already stored
        // are kept even when the new version does not support them; encode() and describe() then
        // leave them out.
        if (version != null) {
            this.versionMajor = version.getMajor();
            this.versionMinor = version.getMinor();
        }
    }

    /**
     * Produces the text that parse() reads back. It writes a version line, an ID line, one entry
     * per street from Street.describe(), and, for versions that support them, the vehicle
     * movements from Movement.describeAll(). Each part ends with CRLF.
     */
    public String encode()
    {
        StringBuilder out = new StringBuilder();

        out.append("ver[");
        out.append(versionMajor);
        out.append("]");
        // The minor tag is left out only when major is at most 1 and minor is at most 0. parse()
        // reads a missing tag as minor 0, so 1.0 survives a round trip. Version 1.2 with ID 80
        // encodes as "ver[1]minor[2]" and "id[80]" on two CRLF-terminated lines, while 2.0 still
        // writes "minor[0]".
        if (versionMajor > 1 || versionMinor > 0)
        {
            out.append("minor[");
            out.append(versionMinor);
            out.append("]");
        }
        out.append("\r\n");
        out.append("id[");
        out.append(id);
        out.append("]");
        out.append("\r\n");

        // Append the streets in the intersection.
        for (Street street : streets)
        {
            // parse() reads each street entry only from "street{" to the end of its line, so a
            // round trip relies on describe() returning the whole street entry on one line.
            out.append(street.describe());
            out.append("\r\n");
        }

        // Append the available vehicle phases (triplet definitions), for version 1.1 and above.
        if (supportsVehiclePhases() && vehiclePhases != null && vehiclePhases.length > 0)
        {
            // Written only when supportsVehiclePhases() is true and the array is non-empty, so a
            // 1.0 instance leaves its vehicle movements out of the encoding.
            out.append(Movement.describeAll(vehiclePhases));
            out.append("\r\n");
        }

        return out.toString();
    }

    public void upgradeVersion()
    {
        // Only the version numbers can change here. Streets, bearings and vehicle phases are left
        // exactly as they are.
        Version requiredVersion = defaultVersion;   // Newest supported version.
        // A fresh snapshot of the two fields, used only for the comparison. setVersion copies the
        // numbers from the shared defaultVersion rather than keeping a reference to it.
        Version existingVersion = new Version(versionMajor, versionMinor);
        // The version moves to defaultVersion (1.2) only when it isAbove the current version;
        // otherwise the current version stays. parse() reads dir entries as codes for minor 1 and
        // as [degrees][code] pairs for minor 2 and above. The version set here must therefore
        // match the dir format Street.describe() writes.
        if (requiredVersion.isAbove(existingVersion))
        {
            setVersion(requiredVersion);
        }
    }

    /**
     * Worked cases: 1.0 gives false, 1.1 and 1.2 give true, 0.5 gives false and 2.0 gives true.
     * describe(), encode() and setVehiclePhases() all rely on this result.
     */
    public boolean supportsVehiclePhases()
    {
        // Versions above 1 are treated as supporting vehicle phases too.
        return (versionMajor == 1 && versionMinor > 0) || versionMajor > 1;
    }
}
