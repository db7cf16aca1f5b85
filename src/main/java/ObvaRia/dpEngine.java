/*
 * Simulates a top-down car race on an M3G scene: the constructor reads wall polylines and AI
 * navigation points from text resources named after worldPath, loads the track, player car,
 * opponent models and camera, and builds the player's CAR. Each frame the caller sets keyCode and
 * calls doStep, which reads keys, counts laps, ranks the player, runs cdrive (opponent contact,
 * one do_physics step, wall picking and response, scene updates), then counts laps for each
 * opponent and drives it through ai_driveCar and do_physics. The groups array is shared
 * throughout: slot 0 holds the camera group and player car, slot 1 the track mesh, slots 2 and 3
 * the hidden left and right walls used only for picking, and slots from 4 up the opponents.
 * Physics works in a frame whose x axis is the scene's x negated, so every scene translation flips
 * the sign of x.
 */
package ObvaRia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class dpEngine  {

    /**
     * Creates a new Player from a class resource only when ObvaRiaMIDlet.SoundOn is set; count
     * goes straight to setLoopCount, so the constructor's 5 plays the clip five times. The player
     * is started and not kept in any field.
     */
    void play(String sound, String type, int count) throws IOException, MediaException {
        if (ObvaRiaMIDlet.SoundOn) {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(sound), type);
            p.setLoopCount(count);
            p.start();
        }
    }

    /**
     * Never assigned in this class; the owner must set it before cdrive runs with Vibration on,
     * because a collision calls vibrate on it.
     */
    public Display display;

    /**
     * Returns the magnitude for fast_atan2f and the opponent steering checks; for zero it takes
     * the else branch and returns -x.
     */
    float fabsf(float x) {
        if (x > 0) {
            return x;
        } else {
            return -x;
        }
    }
    static final float PI_FLOAT = 3.1415927f;
    static final float PIBY2_FLOAT = 1.5707963f;

    /**
     * Approximates atan2(y, x) in radians within (-pi, pi] using the rational form z/(1+0.28z²)
     * instead of a series. Example y=1, x=1: |z| is not below 1, so the second branch gives
     * 1.5707963 - 1/1.28 = 0.7895 against the exact 0.7854. Both arguments zero return 0.
     */
    float fast_atan2f(float y, float x) {
        if (x == 0.0f) {
            if (y > 0.0f) {
                return PIBY2_FLOAT;
            }
            if (y == 0.0f) {
                return 0.0f;
            }
            return -PIBY2_FLOAT;
        }
        // x is nonzero here, so the division is finite for finite input.
        float z = y / x;
        float atan;
        if (fabsf(z) < 1.0f) {
            // Near-horizontal directions: the approximation covers (-pi/4, pi/4); for x < 0 the
            // result is shifted by pi toward the half-plane given by the sign of y.
            atan = z / (1.0f + 0.28f * z * z);
            if (x < 0.0f) {
                if (y < 0.0f) {
                    return atan - PI_FLOAT;
                }
                return atan + PI_FLOAT;
            }
        } else {
            // Steep directions use atan(z) = pi/2 - atan(1/z); this lands in (0, pi), so only a
            // negative y needs the shift down by pi. Example y=-1, x=1: z=-1, 1.5707963 + 0.78125
            // - pi = -0.789.
            atan = PIBY2_FLOAT - z / (z * z + 0.28f);
            if (y < 0.0f) {
                return atan - PI_FLOAT;
            }
        }
        return atan;
    }

    /**
     * Computes arcsine through atan(arg / sqrt(1 - arg²)); above 0.7 it uses pi/2 - atan(sqrt /
     * arg) instead, so the divisor stays away from zero near 1. Example 0.5: sqrt(0.75) = 0.866,
     * atan(0.577) = 0.5236. For exactly 1 the first branch yields pi/2 - atan(0) = pi/2. The sign
     * is removed first and restored at the end.
     */
    public static double asin(double arg) {
        int sign = 0;
        if (arg < 0.0) {
            arg = -arg;
            sign++;
        }
        if (arg > 1.0) {
            // nan is 0.0/0.0, so every comparison with the result is false.
            return nan;        //  Arg > 1, return a NaN

        }
        double temp = Math.sqrt(1.0 - arg * arg);
        if (arg > 0.7) {
            temp = PIO2 - atan(temp / arg);
        } else {
            temp = atan(arg / temp);
        }
        if (sign > 0) {
            temp = -temp;
        }
        return temp;
    }
    //  Constants for MXATAN

    static final double sq2p1 = 2.414213562373095048802e0;
    /**
     * sq2m1 and sq2p1 are √2−1 and √2+1, the limits msatan uses to pick its range reduction; the p
     * and q values are the numerator and denominator coefficients of mxatan.
     */
    static final double sq2m1 = .414213562373095048802e0;
    static final double p4 = .161536412982230228262e2;
    static final double p3 = 268.42548195503974;
    static final double p2 = .115302935154048580223e4;
    static final double p1 = .178040631643319697105e4;
    static final double p0 = .896785974036638778187e3;
    static final double q4 = 58.95697050844462;
    static final double q3 = 536.2653740312153;
    static final double q2 = 1666.7838148816338;
    static final double q1 = 2079.33497444541;
    static final double q0 = .896785974036638778187e3;
    static final double PIO2 = 1.5707963267948966192313216916398;
    /**
     * NaN made at class load; returned by asin for inputs outside [-1, 1].
     */
    static final double nan = 0.0 / 0.0;

    /**
     * Evaluates a ratio of two degree-4 polynomials in arg² in Horner form and multiplies by arg;
     * msatan only hands it values whose magnitude is at most about 0.414, the range the
     * coefficients serve.
     */
    private static double mxatan(double arg) {
        double argsq, value;
        argsq = arg * arg;
        value = ((((p4 * argsq + p3) * argsq + p2) * argsq + p1) * argsq + p0);
        value = value / (((((argsq + q4) * argsq + q3) * argsq + q2) * argsq + q1) * argsq + q0);
        return value * arg;
    }

    /**
     * Reduces a non-negative argument to mxatan's range: below √2−1 directly, above √2+1 through
     * pi/2 - atan(1/arg), and in between through pi/4 + atan((arg-1)/(arg+1)). Example arg=1:
     * middle branch, (1-1)/(1+1) = 0, result pi/4.
     */
    private static double msatan(double arg) {
        if (arg < sq2m1) {
            return mxatan(arg);
        } else if (arg > sq2p1) {
            return PIO2 - mxatan(1 / arg);
        } else {
            return PIO2 / 2 + mxatan((arg - 1) / (arg + 1));
        }
    }

    /**
     * Uses odd symmetry so msatan only sees non-negative values; zero falls to the else branch and
     * still returns 0.
     */
    public static double atan(double arg) {
        if (arg > 0) {
            return msatan(arg);
        } else {
            return -msatan(-arg);
        }
    }
    /**
     * User IDs passed to find() on the loaded M3G scenes; each node name pairs with the transform
     * group that holds it, and they must match the ids stored in the .m3g resources or the lookups
     * return null.
     */
    static final int M3G_ROOT = 421721094;
    static final int M3G_WORLD = 719213535;
    static final int M3G_WORLDTRANSFORM = 480886;
    static final int M3G_WALLS = 743253170;
    static final int M3G_WALLSTRANSFORM = 24520521;
    static final int M3G_LEFTWALLS = 323743737;
    static final int M3G_LEFTWALLSTRANSFORM = 423340160;
    static final int M3G_RIGHTWALLS = 888075723;
    static final int M3G_RIGHTWALLSTRANSFORM = 181411494;
    static final int M3G_LIGHT = 89408255;
    static final int M3G_LIGHTTRANSFORM = 629324394;
    static final int M3G_CAMERA = 778511261;
    static final int M3G_CAMERATRANSFORM = 59430898;
    static final int M3G_ITEM = 1043226209;
    static final int M3G_ITEMTRANSFORM = 962889682;
    static final int M3G_WHEEL1 = 501038412;
    static final int M3G_WHEEL1TRANSFORM = 855699873;
    static final int M3G_WHEEL2 = 213928721;
    static final int M3G_WHEEL2TRANSFORM = 933009084;
    static final int M3G_WHEEL3 = 144845970;
    static final int M3G_WHEEL3TRANSFORM = 574234393;
    static final int M3G_WHEEL4 = 503620661;
    static final int M3G_WHEEL4TRANSFORM = 858282122;
    static final int M3G_BODY = 511261270;
    static final int M3G_BODYTRANSFORM = 652629027;
    static final int M3G_LIGHTZ = 1032983828;
    static final int M3G_SKIDS = 312887699;
    static final int M3G_HOOD = 1073013434;

    /**
     * Laps that end the race; doStep, computePosition and the opponent loop all compare against
     * it, and it is static so every engine instance shares it.
     */
    static int lapCounts = 3;
    /**
     * Number of opponents; the constructor puts opponent k in groups[4 + k], so with ten slots it
     * can be at most 6.
     */
    static int gridCount = 3;
    private String carMarksPath = "/carMarks.png";
    private String powerUpSimbolPath = "/powerSign.png";
    private String startSeqPath = "/startSeq.png";
    public World world = null;
    private Camera cam = null;
    /**
     * Scene slots filled by loadLevel (0 to 3) and the constructor (4 up); cdrive picks against
     * slots 2 and 3 every step.
     */
    private Group[] groups = new Group[10];
    /**
     * Holds the track camera and the Navy marker; it sits inside groups[0], so both follow the
     * player chassis, and cdrive rolls and offsets it.
     */
    public Group camGroup = new Group();
    /**
     * Reused handle for whichever wheel transform cdrive is steering.
     */
    private Group wheel = new Group();
    private Sprite charset;
    private Sprite startSeqChars;
    /**
     * Template mark sprite; each opponent gets a duplicate, so it must exist before opponent.init
     * runs.
     */
    private Sprite3D carMarks;
    /**
     * Player tail-light mesh, shown by cdrive only while the brake is applied.
     */
    private Mesh tailLights = null;
    /**
     * Set from outside each frame and read by processKeys; 0 means no key.
     */
    public int keyCode = 0;
    /**
     * Signed lap count for the player; reverse crossings of the finish zone subtract.
     */
    private int carLaps = 0;
    /**
     * Set on the first doStep when still 0.
     */
    public long lapTime = 0;
    /**
     * Reset each time the player's lap is counted.
     */
    public long startTime = 0;
    private int ScreenW = 176;
    private int ScreenH = 210;
    static int RaceType = 0;
    static int TrackType = 0;
    static boolean isCareer = true;
    static int Place = 4;
    /**
     * The constructor keeps the first four characters of worldPath as the base for the .lcp, .rcp
     * and .aip files, so "/tr1.m3g" gives "/tr1.lcp", "/tr1.rcp" and "/tr1.aip".
     */
    static String carPath = "/u_tt.m3g";
    static String OpponentCarPath = "/u_tt.m3g";
    static String worldPath = "/tr1.m3g";
    static int TrackIndex = 0;
    static boolean Vibration = false;
    /**
     * When set, each opponent's mark sprite is added to the world.
     */
    static boolean CarMarks = false;
    /**
     * Scales traction force in do_physics and sets the player's throttle in doStep: 80 + 2.0 × 10
     * = 100.
     */
    float enginePowerFactor = 2.0f;
    double[][] PowerUpPoints = {{0, 12}};	//only one point
    /**
     * Wall polylines in track units read from the .rcp and .lcp files; every use divides by
     * metricFactor and treats the list as closed, the last point joining the first.
     */
    double[][] rightSidePoints;
    double[][] leftSidePoints;
    /**
     * AI_MAP and wall coordinates are all divided by this before being compared with physics
     * positions; for example 1324.307 becomes about 33.64.
     */
    double metricFactor = 39.3712;//track units per metre
    /**
     * Static flags: PowerOn makes cdrive shake the camera, and Collide copies cdrive's collision
     * result after every step.
     */
    static boolean PowerOn = false;
    static boolean Collide = false;

    /**
     * State for one AI car: its physics CAR, its scene group, the count of navigation points it
     * has reached, its signed lap count with a latch, and its mark sprite.
     */
    public class opponent {

        CAR state;
        Group car;
        /**
         * Counts navigation points reached and is never wrapped; users take it modulo
         * AI_MAP.length, and computePosition compares it raw with the player's mindex.
         */
        public int index;
        CARTYPE cartype;
        int laps;
        /**
         * Latch so one pass through the finish zone counts one lap, however many steps the car
         * spends inside it.
         */
        boolean laphit;
        Sprite3D cMark;

        /**
         * The finish zone for opponents is |x| < 6 and -1 < y < 0 in physics coordinates. Example:
         * entering with velocity_wc.y = 5 adds one lap; backing through it subtracts one; a y
         * velocity of exactly 0 counts as forward because SGN returns 1 for 0.
         */
        public void countLaps() {
            //count a lap when crossing the finish line; the direction of travel decides the sign

            if (ABS(state.position_wc.x) < 6.0 && state.position_wc.y < 0 && state.position_wc.y > -1.0) {
                if (!laphit) {
                    laps += 1 * SGN(state.velocity_wc.y);

                    laphit = true;

                }
            } else {
                laphit = false;
            }

        }

        /**
         * The CAR constructor allocates only position, position_wc, velocity_wc and a CARTYPE, so
         * the other vectors must be created here before do_physics can run. init_car receives the
         * cartype field as it is before the new CARTYPE is made; state.cartype is set to the
         * filled object at the end, and do_physics needs it for wheelbase, mass, inertia, b and c.
         */
        public void init(Group c, double iX, double iY) {
            laphit = false;
            laps = 0;
            car = c;
            state = new CAR();
            state.odo = (iX + iY);
            state.ftraction = new VEC2();
            state.flatf = new VEC2();
            state.flatr = new VEC2();
            state.resistance = new VEC2();
            state.acceleration = new VEC2();
            state.force = new VEC2();
            state.velocity = new VEC2();
            state.acceleration_wc = new VEC2();


            init_car(state, cartype);
            cartype = new CARTYPE();
            // Physics x is the scene's x negated, hence the sign flip here and the unflipped iX in
            // the scene translation. Example from the constructor, k=0: iX=-1.1, iY=2, so
            // position_wc is (1.1, 2) and the model moves to (-1.1, 2, 0).
            state.position_wc.x = -iX;
            state.position_wc.y = iY;
            car.translate((float) iX, (float) iY, 0.0f);
            index = 0;
            cartype.b = 1.3;
            cartype.c = 1.3;
            cartype.wheelbase = cartype.b + cartype.c;
            cartype.h = 0.5;
            cartype.mass = 1463;
            cartype.inertia = 1463;
            cartype.width = 1.80;
            cartype.length = 4.50;
            cartype.wheellength = 2.13;
            cartype.wheelwidth = 0.34;
            state.cartype = cartype;
            // The mark gets the same start offset as the car plus 0.5 on z, and afterwards moves
            // with it in moveCar.
            cMark = (Sprite3D) carMarks.duplicate();
            cMark.translate((float) iX, (float) iY, 0.5f);
        }

        /**
         * state.position holds only the last step's displacement, so this must run exactly once
         * after each do_physics or the model and the physics position drift apart. odo grows by
         * the squared step length, not the length.
         */
        public void moveCar() {
            car.translate(-(float) state.position.x, (float) state.position.y, 0.0f);
            cMark.translate(-(float) state.position.x, (float) state.position.y, 0.0f);
            state.odo += (state.position.x * state.position.x) + (state.position.y * state.position.y);


        }

        /**
         * Turns the heading from radians to degrees and sets it as a rotation about z, replacing
         * any earlier orientation.
         */
        public void setOrientation() {
            double angle = state.angle * 180 / M_PI;

            car.setOrientation((float) angle, 0, 0, 1);

        }
    }

    /**
     * Drops the scene and data references so they can be collected; the static settings and
     * counters are left as they are. Each loop checks its array for null, so a second call finds
     * nothing to clear.
     */
    public void CleanUp() {
        cartypes = null;
        car = null;
        leftSidePoints = null;
        rightSidePoints = null;
        carMarks = null;
        world = null;
        cam = null;
        charset = null;
        startSeqChars = null;
        PowerUpPoints = null;
        rightSidePoints = null;
        leftSidePoints = null;
        // The loops check Opponents and groups for null, so CleanUp can be called more than once.
        for (int k = 0; Opponents != null && k < Opponents.length; k++) {
            Opponents[k] = null;
        }
        Opponents = null;
        for (int k = 0; groups != null && k < groups.length; k++) {
            groups[k] = null;
        }
        groups = null;
    }
    /**
     * Sized from gridCount when the instance is created; the constructor replaces it, or sets it
     * to null when gridCount is 0.
     */
    opponent[] Opponents = new opponent[gridCount];
    boolean running = false;
    //--------------------------------------------------------------------------------
    // AI and Physics
    //
    //--------------------------------------------------------------------------------
    float coords[] = new float[2];
    //Rough navigation points for the AI; replaced by the track's .aip file in the constructor.
    double[][] AI_MAP = {{-8.722, 1324.307},
        {961.024, 1829.901},
        {2179.423, 1813.324},
        {2577.268, 876.732},
        {2278.885, -109.592},
        {2718.171, -1750.701},
        {1789.867, -2297.737},
        {745.525, -2248.007},
        {24.431, -756.089},
        {0, 0}};
    /**
     * Fixed time step used by every do_physics call, so simulated speed is tied to how often
     * doStep is called rather than to elapsed time.
     */
    double DELTA_T = 0.01;
    /**
     * Used for degree conversions and steering limits; it agrees with Math.PI only to about seven
     * digits.
     */
    static final double M_PI = 3.1415926;

    class VEC2 {

        double x;
        double y;
    }

    /**
     * Car geometry and mass; in do_physics b is the lever arm of the front lateral force and c
     * that of the rear when torque is computed.
     */
    class CARTYPE {

        double wheelbase;		// denoted L
        double b;
        double c;
        double h;				// cg height
        double mass;
        double inertia;
        double length;
        double width;
        double wheellength;
        double wheelwidth;
    };

    /**
     * In do_physics, position is the displacement of the current step, position_wc the accumulated
     * position, velocity the speed in the car's frame (x forward) and velocity_wc the speed in the
     * world frame.
     */
    class CAR {

        CARTYPE cartype;

        public CAR() {
            cartype = new CARTYPE();	//initialize a new CARTYPE
            position = new VEC2();
            position_wc = new VEC2();
            velocity_wc = new VEC2();
        }
        public double odo = 0;
        VEC2 position;
        VEC2 position_wc;
        VEC2 velocity_wc;
        double angle;
        double delta_angle;
        double angularvelocity;
        double steerangle;
        double throttle;
        double brake;
        VEC2 velocity;
        VEC2 acceleration_wc;
        double rot_angle;
        double sideslip;
        double slipanglefront;
        double slipanglerear;
        VEC2 force;
        /**
         * Flags that halve lateral forces and rear traction in do_physics; processKeys clears both
         * on every step.
         */
        int rear_slip;
        int front_slip;
        VEC2 resistance;
        VEC2 acceleration;
        double torque;
        double angular_acceleration;
        double yawspeed;
        double weight;
        VEC2 ftraction;
        VEC2 flatf;
        VEC2 flatr;
        public double RPM;
        /**
         * Stored as a double and truncated to int when do_physics picks the ratio.
         */
        double gear;
        double gratio;
        double grip;
        int reverse;
    };
    /**
     * One entry for the player, created by the constructor before init_cartypes fills it;
     * opponents get their own CARTYPE in opponent.init.
     */
    CARTYPE[] cartypes = new CARTYPE[1];
    /**
     * Scratch sine and cosine of the heading, rewritten at the start of every do_physics call and
     * used for both frame conversions in that call.
     */
    double sn;
    double cs;
    int ticks = 1;
    int iticks = 1;
    /**
     * RESISTANCE is the linear and DRAG the quadratic speed loss; MAX_GRIP clamps each lateral
     * force before it is scaled by weight.
     */
    static final double DRAG = 6.0;
    static final double RESISTANCE = 50.0;
    static final double CA_R = -75.2;
    static final double CA_F = -75.0;
    static final double MAX_GRIP = 140.5;

    void ticks_timer() {
        ticks++;
    }

    void iticks_timer() {
        iticks++;
    }

    /**
     * Player car: mass 1800 and inertia 400, against 1463 for both on opponents, so the same
     * torque turns the player's car about 3.7 times faster. Requires cartypes[0] to be non-null.
     */
    void init_cartypes() {
        CARTYPE cartype = cartypes[0];
        cartype.b = 1.3;
        cartype.c = 1.3;
        cartype.wheelbase = cartype.b + cartype.c;
        cartype.h = 0.5;
        cartype.mass = 1800.0;
        cartype.inertia = 400.0;
        cartype.width = 1.80;
        cartype.length = 4.50;
        cartype.wheellength = 2.13;
        cartype.wheelwidth = 0.34;

    }

    /**
     * Resets motion state and controls; gratio and grip set here are replaced by do_physics on the
     * first step, and gear 1 is the starting gear.
     */
    void init_car(CAR car, CARTYPE cartype) {
        car.cartype = cartype;
        car.position.x = 0;
        car.position.y = 0;
        car.position_wc.x = 0;
        car.position_wc.y = 0;
        car.velocity_wc.x = 0;
        car.velocity_wc.y = 0;
        car.angle = 0.0;
        car.angularvelocity = 0.0;
        car.steerangle = 0.0;
        car.throttle = 0.0;
        car.brake = 0.0;
        car.RPM = 0.0;
        car.gear = 1;
        car.gratio = 2.66;
        car.grip = -175;
        car.reverse = 1;
    }

    /**
     * Zero is treated as positive, so a lap crossed with no y velocity still counts forward.
     */
    double SGN(double value) {
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    double ABS(double value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Advances a car by one explicit Euler step: world velocity into the car frame, slip angles
     * and lateral forces, gear and traction, resistance, then force, torque and accelerations back
     * into the world frame, integrated into velocity, displacement, position, angular velocity and
     * heading. The caller must have allocated every VEC2 in the CAR and set its cartype.
     */
    void do_physics(CAR car, double delta_t) {
        sn = Math.sin(car.angle);
        cs = Math.cos(car.angle);

        // Rotates world velocity into the car frame with the heading from the start of the step; x
        // is forward speed, y lateral.
        car.velocity.x = (cs * car.velocity_wc.y + sn * car.velocity_wc.x);
        car.velocity.y = (-sn * car.velocity_wc.y + cs * car.velocity_wc.x);

        //set grip by velocity
        if (car.velocity.x < 6) {
            car.grip = (-40);
        } else {
            car.grip = (-70);
        }
        if (car.velocity.x < 3) {
            car.grip = (-10);
        }
        if (car.velocity.x < 1) {
            car.grip = (-5);
        }
        if (car.velocity.x < 0.5) {
            car.grip = (0);
        }
        car.yawspeed = car.cartype.wheelbase * 0.5 * car.angularvelocity;
        // Guards the divisions below; at zero forward speed both angles are taken as 0.
        if (car.velocity.x == 0) {
            car.rot_angle = 0;
        } else {
            car.rot_angle = atan(car.yawspeed / car.velocity.x);
        }
        if (car.velocity.x == 0) {
            car.sideslip = 0;
        } else {
            car.sideslip = atan((car.velocity.y) / (car.velocity.x));
        }
        car.slipanglefront = car.sideslip + car.rot_angle - (car.steerangle);
        car.slipanglerear = car.sideslip - car.rot_angle;
        // Half the car's weight, one axle's share; mass 1800 gives 8820.
        car.weight = car.cartype.mass * 9.8 * 0.5;
        car.flatf.x = 0;
        // Clamped before scaling by weight. Example grip -70 and front slip 0.1 rad: -7, inside
        // ±140.5, times 8820 gives -61740.
        car.flatf.y = car.grip * car.slipanglefront; //grip is not positive, so this force opposes the slip angle
        car.flatf.y = Math.min(MAX_GRIP, car.flatf.y);
        car.flatf.y = Math.max(-MAX_GRIP, car.flatf.y);
        car.flatf.y *= car.weight;
        if (car.front_slip == 1) {
            car.flatf.y *= 0.5;
        }

        car.flatr.x = 0;
        car.flatr.y = car.grip * car.slipanglerear; //grip is not positive, so this force opposes the slip angle
        car.flatr.y = Math.min(MAX_GRIP, car.flatr.y);
        car.flatr.y = Math.max(-MAX_GRIP, car.flatr.y);
        car.flatr.y *= car.weight;

        if (car.rear_slip == 1) {
            car.flatr.y *= 0.5;
        }

        // Gear 6 can be reached by the shift below and takes the default branch, which keeps the
        // previous ratio of 0.3.
        switch ((int) car.gear) {
            case 1:
                car.gratio = 5.5;
                break;
            case 2:
                car.gratio = 4.5;
                break;
            case 3:
                car.gratio = 3.0;
                break;
            case 4:
                car.gratio = 0.8;
                break;
            case 5:
                car.gratio = 0.3;
                break;
            default:
                break;
        };

        // Engine speed from world speed and ratio. Example speed 10 in gear 1: 10/0.33 × 5.5 ×
        // 3.42 × 60/(2·3.1415926) ≈ 5443, below both shift points. It never drops below 10, and it
        // changes gear by at most one per step, up above 8000 and down below 2000.
        car.RPM = Math.sqrt(car.velocity_wc.x * car.velocity_wc.x + car.velocity_wc.y * car.velocity_wc.y) / 0.33 * car.gratio * 3.42 * 60 / (2 * M_PI);
        if (car.RPM < 10) {
            car.RPM = 10;
        }
        if (car.RPM > 8000 && car.gear < 6) {
            car.gear += 1;
        } else if (car.RPM < 2000 && car.gear > 1) {
            car.gear -= 1;
        }
        // Traction is proportional to ratio and throttle. Example factor 2.0, gear 1, throttle
        // 100: 2 × 1640 × 5.5 × 3.42 × 0.7 / 0.34 / 5 × 100 ≈ 2.54 million.
        car.ftraction.x = enginePowerFactor * 1640 * car.gratio * 3.42 * 0.7 / 0.34 / 5 * car.throttle;
        // Above a forward speed of 1 any braking replaces traction entirely; brake 100 gives
        // -600000 against the direction of travel.
        if (car.brake > 0 && car.velocity.x > 1) {

            car.ftraction.x = -6000 * car.brake * SGN(car.velocity.x);
        }
        // Full brake at forward speed 1 or less zeroes all motion state, so the car stops dead;
        // doStep relies on this exact zero to detect that the race is over.
        if (car.brake == 100 && car.velocity.x <= 1) {
            car.velocity.x = car.velocity.y = 0;
            car.flatf.x = car.flatf.y = 0;
            car.flatr.x = car.flatr.y = 0;
            car.resistance.x = car.resistance.y = 0;
            car.acceleration.x = car.acceleration.y = 0;
            car.ftraction.x = car.ftraction.y = 0;
            car.angular_acceleration = 0;
            car.angularvelocity = 0;
            car.velocity_wc.x = car.velocity_wc.y = 0;
            car.acceleration_wc.x = car.acceleration_wc.y = 0;

        }
        car.ftraction.y = 0;
        if (car.rear_slip == 1) {
            car.ftraction.x *= 0.5;
        }

        // Each component opposes its own velocity: linear term plus a quadratic term whose sign
        // comes from ABS.
        car.resistance.x = -(RESISTANCE * car.velocity.x + DRAG * car.velocity.x * ABS(car.velocity.x));
        car.resistance.y = -(RESISTANCE * car.velocity.y + DRAG * car.velocity.y * ABS(car.velocity.y));

        // Only the front lateral force is turned by the steering angle; the rear acts straight
        // along the car's axes.
        car.force.x = car.ftraction.x + Math.sin(car.steerangle) * car.flatf.x + car.flatr.x + car.resistance.x;
        car.force.y = car.ftraction.y + Math.cos(car.steerangle) * car.flatf.y + car.flatr.y + car.resistance.y;

        // Front and rear lateral forces turn the car in opposite senses about the centre, weighted
        // by their lever arms.
        car.torque = car.cartype.b * car.flatf.y - car.cartype.c * car.flatr.y;

        car.acceleration.x = (car.force.x / car.cartype.mass);
        car.acceleration.y = (car.force.y / car.cartype.mass);
        car.angular_acceleration = car.torque / car.cartype.inertia;

        // Back to world axes with the same sn and cs used on the way in, so a constant heading
        // gives the exact inverse of the first rotation.
        car.acceleration_wc.x = (cs * car.acceleration.y + sn * car.acceleration.x);
        car.acceleration_wc.y = (-sn * car.acceleration.y + cs * car.acceleration.x);

        car.velocity_wc.x += delta_t * car.acceleration_wc.x;
        car.velocity_wc.y += delta_t * car.acceleration_wc.y;

        // position is overwritten, not added to: it holds only this step's displacement, which
        // callers use to translate scene nodes.
        car.position.x = delta_t * car.velocity_wc.x;
        car.position.y = delta_t * car.velocity_wc.y;

        car.position_wc.x += car.position.x;
        car.position_wc.y += car.position.y;

        car.angularvelocity += delta_t * car.angular_acceleration;
        car.delta_angle = (delta_t * car.angular_acceleration);
        // The heading is reduced by ω·dt, so positive angular velocity turns it negative;
        // delta_angle records α·dt, not the change in heading.
        car.angle -= delta_t * car.angularvelocity;

    }
    public static boolean gameOver = false;

    /**
     * Reads a class resource one byte at a time, each byte becoming one char, so only single-byte
     * text reads correctly. Returns null when reading fails, including when the resource is absent
     * and the stream is null; the close in finally ignores its own failure.
     */
    private String ReadFile(String path)
    {
        InputStream is = this.getClass().getResourceAsStream(path);
        try {
            StringBuffer sb = new StringBuffer();
            int chr;
            while ((chr = is.read()) != -1) {
                sb.append((char) chr);
            }
            return sb.toString();
        } catch (Exception e) {
            System.out.println("Unable to create stream");

            return null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Splits on a literal separator, not a pattern, keeping empty pieces. Example "1,2/3,4" with
     * "/" gives ["1,2", "3,4"]; an empty input gives [""], and a trailing separator adds a
     * trailing "" that the constructor's number parsing cannot read. The separator must be
     * non-empty or the loop never ends.
     */
    private String[] split(String original, String separator) {
        Vector nodes = new Vector();

        // Parse nodes into vector
        int index = original.indexOf(separator);
        while (index >= 0) {
            nodes.addElement(original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement(original);

        // Create split string array
        String[] result = new String[nodes.size()];
        if (nodes.size() > 0) {
            for (int loop = 0; loop < nodes.size(); loop++) {
                result[loop] = (String) nodes.elementAt(loop);
            }
        }
        return result;
    }
    /**
     * Set when the class is initialised, not per race; doStep measures TotalRaceTime from it.
     */
    static long RaceStartTime = System.currentTimeMillis();
    static boolean RaceAbandoned = false;

    /**
     * Order matters: the point files are parsed first, the carMarks template must exist before
     * opponents are made, loadLevel must set world and groups 0 to 3 before loadCamera asks for
     * the active camera, and the player CAR is built after the try so it exists even when scene
     * loading stopped early.
     */
    public dpEngine() throws IOException {

        // Cleared so doStep records this race's time once, the first time the final lap is
        // reached.
        TotalRaceTime = 0;
        try {
            String LCFile = worldPath.substring(0, 4) + ".lcp", RCFile = worldPath.substring(0, 4) + ".rcp";
            String AIPFile = worldPath.substring(0, 4) + ".aip";
            // Each file is "x,y/x,y/..." in track units; only the first two comma-separated values
            // of each point are read.
            String[] LCPoints = split(ReadFile(LCFile), "/");
            leftSidePoints = new double[LCPoints.length][2];
            for (int k = 0; k < LCPoints.length; k++) {
                leftSidePoints[k][0] = Double.valueOf(split(LCPoints[k], ",")[0]).doubleValue();
                leftSidePoints[k][1] = Double.valueOf(split(LCPoints[k], ",")[1]).doubleValue();
            }

            String[] RCPoints = split(ReadFile(RCFile), "/");
            rightSidePoints = new double[RCPoints.length][2];
            for (int k = 0; k < RCPoints.length; k++) {
                rightSidePoints[k][0] = Double.valueOf(split(RCPoints[k], ",")[0]).doubleValue();
                rightSidePoints[k][1] = Double.valueOf(split(RCPoints[k], ",")[1]).doubleValue();
            }

            String[] AIPoints = split(ReadFile(AIPFile), "/");
            AI_MAP = new double[AIPoints.length][2];
            for (int k = 0; k < AIPoints.length; k++) {
                AI_MAP[k][0] = Double.valueOf(split(AIPoints[k], ",")[0]).doubleValue();
                AI_MAP[k][1] = Double.valueOf(split(AIPoints[k], ",")[1]).doubleValue();
            }


            world = new World();
            //Load the start sequence image
            Image startCount = Image.createImage(startSeqPath);

            CompositingMode cm = new CompositingMode();

            Image cmImage = Image.createImage(carMarksPath);
            Appearance appearance = new Appearance();

            //Create Sprite object, setting the frame size
            startSeqChars = new Sprite(startCount, 50, 40);

            // Alpha blending so transparent parts of the mark image let the track show through.
            cm.setBlending(CompositingMode.ALPHA);
            appearance.setCompositingMode(cm);

            //Create Sprite3D from an image
            carMarks = new Sprite3D(false, new Image2D(Image2D.RGBA, cmImage), appearance);

            // loadLevel swallows every exception, so a failure there leaves the empty world and
            // some group slots unset.
            loadLevel(worldPath, carPath);

            loadCamera();

            // A single ambient light at full intensity, added after the track's own nodes.
            Light l = new Light();
            l.setMode(Light.AMBIENT);
            l.setIntensity(1.0f);
            world.addChild(l);

            // Loaded once and duplicated per opponent; a null here makes duplicate throw inside
            // the loop.
            Group opponentCar = loadCar(OpponentCarPath);
            // With no opponents the array is null, and every later loop over it checks for that.
            if (gridCount > 0) {
                Opponents = new opponent[gridCount];
            } else {
                Opponents = null;
            }


            for (int k = 0; k < gridCount; k++) {

                //node ids depend on the car model
                groups[4 + k] = (Group) opponentCar.duplicate();
                // Opponent copies hide their light and skid meshes when the model has them; the
                // player's are driven by doStep and cdrive.
                if (groups[4 + k].find(M3G_LIGHTZ) != null) {
                    ((Mesh) groups[4 + k].find(M3G_LIGHTZ)).setRenderingEnable(false);
                }
                if (groups[4 + k].find(M3G_SKIDS) != null) {
                    ((Mesh) groups[4 + k].find(M3G_SKIDS)).setRenderingEnable(false);
                }
                Opponents[k] = new opponent();
                // Staggered grid: k=0 starts at (-1.1, 2), k=1 at (0, 4), k=2 at (-1.1, 6),
                // alternating between two columns two units apart.
                Opponents[k].init(groups[4 + k], -1.1 * ((k + 1) % 2), 2 * (k + 1));
                world.addChild(groups[4 + k]);
                if (CarMarks) {
                    world.addChild(Opponents[k].cMark);
                }
                // The same two ids loadLevel uses for the player's tail-light mesh and its sh
                // mesh; unlike the checks above, these lookups are cast and used without a null
                // test.
                Mesh ai_sh = (Mesh) groups[4 + k].find(0x19794598);
                Mesh ai_tl = (Mesh) groups[4 + k].find(0x103DBAE5);
                ai_tl.setRenderingEnable(false);
                ai_sh.setRenderingEnable(false);
            }

        } catch (java.io.IOException e) {
        }
        // Vectors the CAR constructor leaves null must be created before do_physics touches them,
        // and cartypes[0] before init_cartypes fills it.
        car = new CAR();
        cartypes[0] = new CARTYPE();
        car.ftraction = new VEC2();
        car.flatf = new VEC2();
        car.flatr = new VEC2();
        car.resistance = new VEC2();
        car.acceleration = new VEC2();
        car.force = new VEC2();
        car.velocity = new VEC2();
        car.acceleration_wc = new VEC2();
        init_cartypes();
        init_car(car, cartypes[0]);
        // Starts at y = 0.2, outside the finish zone (-1.5 < y < 0), so no lap is counted at the
        // start.
        car.position_wc.y = 0.2f;

        try {

            // MediaException is printed and ignored; an IOException from a missing sound leaves
            // the constructor.
            play("/background.wav", "audio/x-wav", 5);

        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
    // test vector AI
    int index = 0;
    /**
     * The player's count of navigation points reached; advanced inside ai_driveCar and read by
     * setNavyPos and computePosition.
     */
    int mindex = 0;

    /**
     * Points the Navy marker at the navigation point two ahead of the player's, relative to the
     * car's heading, since Navy sits inside the chassis group. Example with 10 points and mindex
     * 9: (9 + 2) % 10 = 1.
     */
    void setNavyPos() {
        int mIndex = (mindex + 2) % AI_MAP.length;
        if (mIndex == AI_MAP.length) {
            mIndex = 0;
        }

        // Physics x is flipped back to scene x, and the map point is scaled to physics units
        // before the difference.
        double delta_x = -car.position_wc.x - AI_MAP[mIndex][0] / metricFactor;
        double delta_y = car.position_wc.y - AI_MAP[mIndex][1] / metricFactor;
        double targetRotation = -fast_atan2f((float) delta_x, (float) delta_y) - M_PI;
        float angle = (float) ((targetRotation - car.angle) * 180.0 / M_PI);
        System.out.println("index: " + mIndex);
        Navy.setOrientation(angle, 0, 0, 1);
    }

    /**
     * Steers one opponent toward its current navigation point by turning its heading directly,
     * since its steerangle stays 0, then runs one physics step. It also advances the player's
     * mindex when the player t is within 10 units on both axes of the player's point, so the
     * player's progress only updates while an opponent is being driven.
     */
    void ai_driveCar(opponent s, CAR t, int throttleAddition) {


        int sIndex = s.index % AI_MAP.length;
        int mIndex = mindex % AI_MAP.length;

        // A point counts as reached inside a 10 by 10 box around it; reaching it moves the
        // opponent to the next point in the same step.
        if (Math.abs(-s.state.position_wc.x - AI_MAP[sIndex][0] / metricFactor) < 10 && Math.abs(s.state.position_wc.y - AI_MAP[sIndex][1] / metricFactor) < 10) {

            s.index += 1;

            sIndex += 1;
        }
        // Passing the last point wraps to the first and resets the heading to 0, while s.index
        // keeps counting up.
        if (sIndex == AI_MAP.length) {
            sIndex = 0;
            s.state.angle = 0;
        }
        if (Math.abs(-t.position_wc.x - AI_MAP[mIndex][0] / metricFactor) < 10 && Math.abs(t.position_wc.y - AI_MAP[mIndex][1] / metricFactor) < 10) {

            mindex += 1;
            mIndex += 1;
        }
        if (mIndex == AI_MAP.length) {
            mIndex = 0;
        }
        //the car heads for its current point; once close to it, it moves on to the next
        double delta_x = -s.state.position_wc.x - AI_MAP[sIndex][0] / metricFactor;
        double delta_y = s.state.position_wc.y - AI_MAP[sIndex][1] / metricFactor;
        // Target heading in (-2pi, 0], shifted by pi from the bearing to the point.
        double targetRotation = fast_atan2f((float) delta_x, (float) delta_y) - M_PI;

        //Naive approach to straightening a car
        if (fabsf((float) (s.state.angle - targetRotation)) > 0.06f) {

            if (fabsf((float) (s.state.angle + targetRotation)) > M_PI) {
                if (fabsf((float) (s.state.angle + targetRotation)) < 2 * M_PI - 0.06f) {
                    s.state.angle -= 0.15707962214946747;
                } else if (fabsf((float) (s.state.angle + targetRotation)) > 2 * M_PI + 0.06f) {
                    s.state.angle += 0.15707962214946747;
                }
            } else {
                if (s.state.angle < -targetRotation - 0.06f) {
                    s.state.angle += 0.15707963;
                }
                if (s.state.angle > -targetRotation + 0.06f) {
                    s.state.angle -= 0.15707963;
                }
            }

        }

        // Only updates the player's marker; with several opponents it runs once per opponent per
        // step with the same result.
        setNavyPos();
        
        // throttleAddition makes later grid slots faster; doStep passes negative values.
        s.state.throttle = 60 + throttleAddition;
        
        
        System.out.println("Angle: " + s.state.angle);
        
        // Once the heading passes below this bound it is reset to 0, so it cannot wind ever more
        // negative.
        if (s.state.angle < -5.7831852) {
            s.state.angle = 0;
        }
        // Sets state.position for this step; the caller must then apply it with moveCar.
        do_physics(s.state, DELTA_T);

    }
    public boolean laphit = false;
    public int lapShow = 0;
    CAR car;
    /**
     * Marker model loaded from /Navy.m3g and placed in camGroup by loadLevel.
     */
    Group Navy;

    /**
     * Player's finish zone is wider than the opponents': |x| < 12 and -1.5 < y < 0. The count is
     * signed internally but never reported below 0. Example: reversing through the line first
     * gives -1, returned as 0, so two forward crossings are then needed to show lap 1.
     */
    public int countLaps() {
        //count a lap when crossing the finish line; the direction of travel decides the sign

        if (ABS(car.position_wc.x) < 12 && car.position_wc.y < 0 && car.position_wc.y > -1.5) {
            if (!laphit) {
                carLaps += 1 * SGN(car.velocity_wc.y);

                laphit = true;
                startTime = System.currentTimeMillis();

            }
        } else {
            laphit = false;
        }

        if (carLaps < 0) {
            return 0;
        }

        return carLaps;

    }

    /**
     * Starts in last place, gridCount + 1, and moves up one for each opponent that is behind.
     * Example with three opponents and the player on lap 1: an opponent on lap 0 gives 3, one on
     * lap 1 with index 5 against mindex 7 gives 2, and one further ahead leaves 2nd place. An
     * opponent that has finished all laps is never counted as behind.
     */
    public int computePosition() {

        //start from last place and move up for every opponent that is behind
        int CurrentPos = gridCount + 1;
        if (Opponents == null) {
            return CurrentPos;
        }
        // Loops to gridCount rather than Opponents.length, so every slot up to gridCount must hold
        // an opponent whenever Opponents is non-null.
        for (int k = 0; k < gridCount; k++) {
            //compare laps first, then navigation points
            if (Opponents[k].laps < lapCounts) {
                if (Opponents[k].laps < carLaps) {
                    CurrentPos--;
                } else if (Opponents[k].laps == carLaps) {
                    if (Opponents[k].index < mindex) {
                        CurrentPos--;
                    } else if (Opponents[k].index == mindex) {
                        //same point: whoever is closer to it is ahead
                        int mIndex = mindex % AI_MAP.length;

                        double d1 = Math.sqrt((-car.position_wc.x - AI_MAP[mIndex][0] / metricFactor) * (-car.position_wc.x - AI_MAP[mIndex][0] / metricFactor) + (car.position_wc.y - AI_MAP[mIndex][1] / metricFactor) * (car.position_wc.y - AI_MAP[mIndex][1] / metricFactor));
                        double d2 = Math.sqrt((-Opponents[k].state.position_wc.x - AI_MAP[mIndex][0] / metricFactor) * (-Opponents[k].state.position_wc.x - AI_MAP[mIndex][0] / metricFactor) + (Opponents[k].state.position_wc.y - AI_MAP[mIndex][1] / metricFactor) * (Opponents[k].state.position_wc.y - AI_MAP[mIndex][1] / metricFactor));
                        if (d1 < d2 - 3) {
                            CurrentPos--;
                        }

                    }
                }
            }
        }

        return CurrentPos;
    }

    //--------------------------------------------------------------------------------
    // Keyboard input
    //
    //--------------------------------------------------------------------------------
    private void processKeys() {
        // Steering is limited to +/-pi/10 and moves pi/50 per step.
        if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
            if (car.steerangle > -M_PI / 10.0) {
                car.steerangle -= M_PI / 10.0 / 5;
            }
        } else if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
            if (car.steerangle < M_PI / 10.0) {
                car.steerangle += M_PI / 10.0 / 5;
            }
        }

        //return the steering to centre when no key is pressed
        if (keyCode == 0) {

            if (car.steerangle < -M_PI / 10.0 / 10) {
                car.steerangle += M_PI / 10.0 / 5;
            } else if (car.steerangle > M_PI / 10.0 / 10) {
                car.steerangle -= M_PI / 10.0 / 5;
            } else {
                car.steerangle = 0;
            }
        }
        // Keys 8 or -2 brake fully; any other state, including no key, sets full throttle, though
        // doStep then overwrites throttle.
        if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
            car.brake = 100;
            car.throttle = 0;
        } else {
            car.brake = 0;
            car.throttle = 100;
        }
        car.rear_slip = 0;
        car.front_slip = 0;
    }

    /**
     * Uses the track file's active camera; does nothing while world is null. Field of view 80
     * degrees, aspect 0.75, near 0.3, far 40.
     */
    private void loadCamera() {
        if (world == null) {
            return;
        }
        cam = world.getActiveCamera();
        cam.setPerspective(80, 0.75f, 0.3f, 40.0f);
    }

    /**
     * Takes the first World in /pano.m3g and detaches its root group so it can be added to another
     * scene, since an M3G node has only one parent. Any failure returns null.
     */
    private Group loadPan() {
        World w = null;
        Group g = null;

        Object3D[] objFile = null;
        try {

            objFile = Loader.load("/pano.m3g");
            for (int i = 0; i < objFile.length; i++) {
                if (objFile[i] instanceof World) {
                    w = (World) objFile[i];
                    break;
                }
            }
            g = (Group) w.find(M3G_ROOT);

            w.removeChild(g);

            objFile = null;
            return g;

        } catch (Exception e) {
            objFile = null;
            return null;
        }
    }

    /**
     * Same detaching pattern as loadPan, and also raises node 0x3BAA6EBD by 0.1 on y before
     * returning. Returns null if the file, its World, the root or that node is missing.
     */
    private Group loadCar(String path) {
        World w = null;
        Group g = null;
        Node n = null;

        Object3D[] objFile = null;
        try {

            objFile = Loader.load(path);
            for (int i = 0; i < objFile.length; i++) {
                if (objFile[i] instanceof World) {
                    w = (World) objFile[i];
                    break;
                }
            }
            g = (Group) w.find(M3G_ROOT);
            n = (Node) g.find(0x3BAA6EBD);
            n.translate(0.0f, 0.1f, 0.0f);
            w.removeChild(g);

            objFile = null;
            return g;

        } catch (Exception e) {
            objFile = null;
            return null;
        }
    }

    /**
     * Same pattern as loadPan for /Navy.m3g; returns null on failure.
     */
    private Group loadNavy() {
        World w = null;
        Group g = null;

        Object3D[] objFile = null;
        try {


            objFile = Loader.load("/Navy.m3g");
            for (int i = 0; i < objFile.length; i++) {
                if (objFile[i] instanceof World) {
                    w = (World) objFile[i];
                    break;
                }
            }
            g = (Group) w.find(M3G_ROOT);

            w.removeChild(g);

            objFile = null;
            return g;

        } catch (Exception e) {
            objFile = null;
            return null;
        }
    }

    /**
     * Takes the World from the track file, moves the wall meshes into hidden groups 2 and 3 used
     * only for picking, the track mesh into group 1, and the camera into camGroup under group 0
     * with the player car, then adds everything plus the panorama to the world. Any exception ends
     * the method silently and leaves the later steps undone.
     */
    private void loadLevel(String track, String playerCar) {
        try {
            // Load a level
            Object3D[] myWorld = Loader.load(track);
            for (int i = 0; i < myWorld.length; i++) {
                if (myWorld[i] instanceof World) {
                    world = (World) myWorld[i];
                    break;
                }
            }

            myWorld = null;
            PolygonMode polyMode = new PolygonMode();
            Appearance appearance;
            CompositingMode cm = new CompositingMode();
            cm.setBlending(CompositingMode.ALPHA);

            Group p = (Group) world.find(M3G_LEFTWALLSTRANSFORM);
            Node s = (Node) p.find(M3G_LEFTWALLS);

            // then bind it to the world
            p.removeChild(s);

            groups[2] = new Group();
            groups[2].addChild(s);
            // Walls are never drawn; cdrive only casts rays against them.
            groups[2].setRenderingEnable(false);

            p = (Group) world.find(M3G_RIGHTWALLSTRANSFORM);
            s = (Node) p.find(M3G_RIGHTWALLS);

            // then bind it to the world
            p.removeChild(s);

            groups[3] = new Group();
            groups[3].addChild(s);
            groups[3].setRenderingEnable(false);

            p = (Group) world.find(M3G_WORLDTRANSFORM);
            s = (Node) p.find(M3G_WORLD);
            Mesh worldMesh = (Mesh) p.find(M3G_WORLD);
            appearance = worldMesh.getAppearance(0);
            // Turns on perspective-correct texturing for the track mesh's first submesh.
            polyMode.setPerspectiveCorrectionEnable(true);
            appearance.setPolygonMode(polyMode);
            worldMesh.setAppearance(0, appearance);

            p.removeChild(s);

            groups[1] = new Group();
            groups[1].addChild(s);

            p = (Group) world.find(M3G_CAMERATRANSFORM);
            s = (Node) p.find(M3G_CAMERA);

            // then bind it to the world
            p.removeChild(s);
            // The camera follows the chassis because camGroup is a child of groups[0], which
            // cdrive moves and rotates.
            camGroup.addChild(s);
            groups[0] = new Group();
            groups[0].addChild(camGroup);
            Navy = loadNavy();

            // The marker is shown only when there are opponents; it is always offset, so a null
            // Navy throws here and ends loading.
            if (gridCount > 0) {
                camGroup.addChild(Navy);
            }
            Navy.setTranslation(0, 3, 2);

            Group pCar = loadCar(playerCar);
            Mesh sh = (Mesh) pCar.find(0x19794598);

            sh.getAppearance(0).setCompositingMode(cm);

            tailLights = (Mesh) pCar.find(0x103DBAE5);
            tailLights.getAppearance(0).setCompositingMode(cm);

            ((Mesh) pCar.find(M3G_SKIDS)).setRenderingEnable(false);
            sh = (Mesh) pCar.find(0x19794598);
            sh.getAppearance(0).setCompositingMode(cm);

            groups[0].addChild(pCar);

            world.addChild(groups[0]);

            world.addChild(groups[1]);
            world.addChild(groups[2]);
            world.addChild(groups[3]);

            // If loadPan returned null, addChild throws and the catch absorbs it, after everything
            // else is already in place.
            Group pan = loadPan();
            world.addChild(pan);

            return;
        } catch (Exception e) {
        }
    }
    VEC2 s_velocity = new VEC2();
    VEC2 s_position = new VEC2();
    double s_angular;
    double s_angle;
    /**
     * True when the last cdrive hit a wall; while it stays true, cposx and cposy keep the last
     * free position instead of being refreshed.
     */
    boolean isCollide = false;
    /**
     * Last position known to be clear of walls, in physics coordinates; cdrive moves the car back
     * here after a wall hit.
     */
    double cposx = 0;
    double cposy = 0;

    /**
     * Tests whether (x, y) lies inside the bounding boxes of both segments, each widened by 0.2 on
     * every side. cdrive passes the intersection of the two lines, which lies on both, so this
     * amounts to asking whether the segments themselves meet. Example (1, 1) against (0,0)-(2,2)
     * and (0,2)-(2,0) is true.
     */
    boolean OnLine(double x, double y, double x1, double y1, double x2, double y2, double X1, double Y1, double X2, double Y2) {
        if (((x1 - 0.2 < x && x < x2 + 0.2) || (x2 - 0.2 < x && x < x1 + 0.2))
                && ((y1 - 0.2 < y && y < y2 + 0.2) || (y2 - 0.2 < y && y < y1 + 0.2))
                && ((X1 - 0.2 < x && x < X2 + 0.2) || (X2 - 0.2 < x && x < X1 + 0.2))
                && ((Y1 - 0.2 < y && y < Y2 + 0.2) || (Y2 - 0.2 < y && y < Y1 + 0.2))) {
            return true;
        } else {
            return false;
        }
    }
    RayIntersection ri = new RayIntersection();
    /**
     * Shake offset from the previous step, used when placing camGroup and then cleared.
     */
    float camdisplace = 0;
    /**
     * Body roll applied last step; preRotate adds to the current rotation, so only the difference
     * is applied each step.
     */
    float prerotate = 0;
    /**
     * Last computed wall intersection, kept in static fields.
     */
    static double cX, cY;
    /**
     * Damage counters; each wall or car hit adds to them, and once past their limits cdrive moves
     * the matching groups.
     */
    int leftdamage = 0, rightdamage = 0, frontdamage = 0;

    /**
     * Runs one player step: opponent contact, saving the clear position, physics, wall picks with
     * their response, then camera, body, damage, scene translation and wheel updates. The tail
     * lights and camera use the player car field directly, so c is expected to be that car.
     */
    void cdrive(CAR c) {

        float distance = 0;
        //simple opponent car collision detect
        if (Opponents != null) {
            for (int k = 0; k < Opponents.length; k++) {
                distance = (float) Math.sqrt((float) ((car.position_wc.x - Opponents[k].state.position_wc.x) * (car.position_wc.x - Opponents[k].state.position_wc.x) + (car.position_wc.y - Opponents[k].state.position_wc.y) * (car.position_wc.y - Opponents[k].state.position_wc.y)));
                // Contact within 0.8 units keeps 70% of the speed, forces full brake and adds
                // front damage; only the first touching opponent is handled in a step.
                if (distance < 0.8f) {
                    if (Vibration) {
                        display.vibrate(200);
                    }
                    car.velocity_wc.x = 0.7 * car.velocity_wc.x;
                    car.velocity_wc.y = 0.7 * car.velocity_wc.y;
                    car.throttle = 0;
                    car.brake = 100;

                    ((Group) world.find(931645677)).preRotate(3, 1, 0, 0);
                    frontdamage += 3;
                    break;
                }

            }
        }

        // Only a step that started clear of walls records its position, so repeated hits keep
        // returning the car to the same place.
        if (!isCollide) {
            cposx = c.position_wc.x;
            cposy = c.position_wc.y;
        }


        do_physics(c, DELTA_T);
        isCollide = false;
        // Casts a ray from 0.2 above the car straight down (0, 0, -1) at the hidden right walls; a
        // hit means the car now stands over wall geometry.
        if (groups[3].pick(-1, -(float) c.position_wc.x, (float) c.position_wc.y, 0.2f, 0, 0, -1, ri)) {
            if (Vibration) {
                display.vibrate(200);
            }
            ((Group) world.find(931645677)).preRotate(1, 1, 0, 0);
            frontdamage += 1;
            ((Group) world.find(377224612)).preRotate(3, 0, 0, -1);
            rightdamage += 3;


            isCollide = true;
            // Moves the saved point off the new one so the travel line below has a finite, nonzero
            // slope.
            if (cposx == c.position_wc.x) {
                cposx += 0.01;
            }
            if (cposy == c.position_wc.y) {
                cposy += 0.01;
            }

            // Walks each wall segment, the last joining back to the first, looking for the one the
            // travel from the saved point to the new point crosses.
            for (int k = 0; k < rightSidePoints.length; k++) {
                int p = k + 1;
                if (p == rightSidePoints.length) {
                    p = 0;
                }
                //find the intercept of previous and new position
                double dx = 0;
                double dy = 0;
                // Wall line as y = D1·x - D2 and travel line as y = E1·x - E2, both in scene
                // coordinates. Example: wall (0,0)-(2,2) gives D1=1, D2=0; travel (0,2) to (2,0)
                // gives E1=-1, E2=-2; the intersection is ((-2-0)/(-1-1), 1) = (1, 1).
                double D1 = (rightSidePoints[p][1] / metricFactor - rightSidePoints[k][1] / metricFactor) / (rightSidePoints[p][0] / metricFactor - rightSidePoints[k][0] / metricFactor);
                double D2 = rightSidePoints[k][0] / metricFactor * D1 - rightSidePoints[k][1] / metricFactor;
                double E1 = (c.position_wc.y - cposy) / (-(c.position_wc.x - cposx));
                double E2 = -cposx * E1 - cposy;

                dx = (E2 - D2) / (E1 - D1);
                dy = dx * D1 - D2;
                cX = dx;
                cY = dy;
                if (OnLine(dx, dy, -cposx, cposy, -c.position_wc.x, c.position_wc.y,
                        rightSidePoints[k][0] / metricFactor, rightSidePoints[k][1] / metricFactor,
                        rightSidePoints[p][0] / metricFactor, rightSidePoints[p][1] / metricFactor)) {
                    //When colliding with a wall, turn the car along the wall
                    //and slide along it with part of the speed
                    float d_x = (float) ((rightSidePoints[p][0] - rightSidePoints[k][0]) / metricFactor);
                    float d_y = (float) ((rightSidePoints[p][1] - rightSidePoints[k][1]) / metricFactor);
                    float angle = -fast_atan2f(d_x, d_y);
                    c.angle = angle + 0.02;
                    c.position.x = 0;
                    c.position.y = 0;
                    //wall segment length
                    float len = (float) Math.sqrt(d_x * d_x + d_y * d_y);
                    //original vector length
                    float olen = (float) Math.sqrt(c.velocity.x * c.velocity.x + c.velocity.y * c.velocity.y);
                    c.velocity.x = 10;
                    c.velocity.y = 0;
                    c.velocity_wc.x = -d_x * olen / (1.5 * len);
                    c.velocity_wc.y = d_y * olen / (1.5 * len);
                    break;

                }
            }
        }

        // Same handling for the left walls, with the heading bias of the opposite sign and damage
        // going to the left-side group.
        if (groups[2].pick(-1, -(float) c.position_wc.x, (float) c.position_wc.y, 0.2f, 0, 0, -1, ri)) {


            if (Vibration) {
                display.vibrate(200);
            }
            ((Group) world.find(931645677)).preRotate(1, 1, 0, 0);
            frontdamage += 1;
            ((Group) world.find(191205878)).preRotate(3, 0, 0, 1);
            leftdamage += 3;

            isCollide = true;
            if (cposx == c.position_wc.x) {
                cposx += 0.01;
            }
            if (cposy == c.position_wc.y) {
                cposy += 0.01;
            }
            for (int k = 0; k < leftSidePoints.length; k++) {
                int p = k + 1;
                if (p == leftSidePoints.length) {
                    p = 0;
                }
                //find the intercept of previous and new position
                double dx = 0;
                double dy = 0;
                double D1 = (leftSidePoints[p][1] / metricFactor - leftSidePoints[k][1] / metricFactor) / (leftSidePoints[p][0] / metricFactor - leftSidePoints[k][0] / metricFactor);
                double D2 = leftSidePoints[k][0] / metricFactor * D1 - leftSidePoints[k][1] / metricFactor;
                double E1 = (c.position_wc.y - cposy) / (-(c.position_wc.x - cposx));
                double E2 = -cposx * E1 - cposy;

                dx = (E2 - D2) / (E1 - D1);
                dy = dx * D1 - D2;
                cX = dx;
                cY = dy;

                if (OnLine(dx, dy, -cposx, cposy, -c.position_wc.x, c.position_wc.y,
                        leftSidePoints[k][0] / metricFactor, leftSidePoints[k][1] / metricFactor,
                        leftSidePoints[p][0] / metricFactor, leftSidePoints[p][1] / metricFactor)) {
                    float d_x = (float) ((leftSidePoints[p][0] - leftSidePoints[k][0]) / metricFactor);
                    float d_y = (float) ((leftSidePoints[p][1] - leftSidePoints[k][1]) / metricFactor);
                    float angle = -fast_atan2f(d_x, d_y);
                    c.angle = angle - 0.02;
                    c.position.x = 0;
                    c.position.y = 0;
                    //wall segment length
                    float len = (float) Math.sqrt(d_x * d_x + d_y * d_y);
                    //original vector length
                    float olen = (float) Math.sqrt(c.velocity.x * c.velocity.x + c.velocity.y * c.velocity.y);
                    c.velocity.x = 10;
                    c.velocity.y = 0;
                    c.velocity_wc.x = -d_x * olen / (1.5 * len);
                    c.velocity_wc.y = d_y * olen / (1.5 * len);
                    break;
                }
            }
        }
        Collide = isCollide;
        // After a hit the car goes back to the saved clear point and the steering is centred; this
        // step's displacement is not applied to the scene.
        if (isCollide) {
            c.steerangle = 0;
            c.position_wc.x = cposx;
            c.position_wc.y = cposy;
        }
        double angle = c.angle * 180 / M_PI;
        double wheel_angle = c.steerangle * 180 / M_PI;
        if (car.brake > 0) {
            tailLights.setRenderingEnable(true);
        } else {
            tailLights.setRenderingEnable(false);
        }

        // Rolls the camera group by twice the angular velocity in degrees, a lean that follows
        // turning.
        camGroup.setOrientation((float) (car.angularvelocity * 2), 0, 0, 1);
        if (!isCollide) {
            // Lowers and pulls the camera by speed/500 plus the previous shake; during a collision
            // the previous offset stays.
            camGroup.setTranslation(0, -camdisplace - (float) car.velocity.x / 500, -camdisplace);
        }
        camdisplace = 0;
        groups[0].setOrientation((float) angle, 0, 0, 1);
        // Example: ω/4 going from 0.2 to 0.3 applies only -0.1 degree, because preRotate adds to
        // the rotation already applied.
        float newrotation = (float) (car.angularvelocity / 4) - prerotate;
        ((Mesh) groups[0].find(M3G_BODY)).preRotate(-newrotation, 0, 1, 0);
        prerotate = (float) (car.angularvelocity / 4);
        // Once a counter passes its limit, every later step adds another 45 degree turn and a
        // small offset to that group.
        if (leftdamage > 60) {
            ((Group) world.find(191205878)).preRotate(45, 0, 0, 1);
            ((Group) world.find(191205878)).translate(0, -0.1f, 0);
        }
        if (rightdamage > 60) {
            ((Group) world.find(377224612)).preRotate(45, 0, 0, -1);
            ((Group) world.find(377224612)).translate(0, -0.1f, 0);
        }
        if (frontdamage > 30) {
            ((Group) world.find(931645677)).preRotate(45, 1, 0, 0);
            ((Group) world.find(931645677)).translate(0, -0.1f, 0.05f);
        }

        // Both the group found by that id and the chassis group are moved by this step's
        // displacement, x negated to scene axes; odo adds the squared step length.
        if (!isCollide) {
            ((Group) world.find(0x37005BDA)).translate(-(float) c.position.x, (float) c.position.y, 0.0f);
            //group 0 is the chassis
            groups[0].translate(-(float) c.position.x, (float) c.position.y, 0.0f);
            car.odo += (car.position.x * car.position.x) + (car.position.y * car.position.y);

        }
        // Random camera shake; the value is also kept in camdisplace for the next step's camera
        // placement.
        if (PowerOn) {
            camdisplace = ObvaRiaMIDlet.fRando() / 500.0f;
            camGroup.setTranslation(0, camdisplace - (float) car.velocity.x / 500, camdisplace);
        }
        // Only the two wheel transforms found here follow the steering angle.
        wheel = (Group) world.find(M3G_WHEEL1TRANSFORM);
        wheel.setOrientation((float) wheel_angle, 0, 0, -1);
        wheel = (Group) world.find(M3G_WHEEL2TRANSFORM);
        wheel.setOrientation((float) wheel_angle, 0, 0, -1);


    }
    static long TotalRaceTime = 0;
    /**
     * Place computed on the last step before the player finished; doStep stops updating it once
     * the final lap is counted.
     */
    static int FinishPlace = 0;
    /**
     * Set once the player has finished and do_physics has brought the car to an exact stop.
     */
    public boolean raceOver = false;
    /**
     * World speed times 3.6, treating physics units as metres per second; a speed of 20 shows 72.
     */
    public int kmh;

    /**
     * Called once per frame. Any exception in a step is swallowed, so a failure skips the rest of
     * that step and play continues.
     */
    public void doStep() {
        try {
            if (lapTime == 0) {
                lapTime = System.currentTimeMillis();
            }

            processKeys();
            // Replaces the throttle set by processKeys, so the player never controls speed except
            // through the brake.
            car.throttle = 80 + (int) (enginePowerFactor * 10.0f);
            // After the last lap the player is braked to a stop. TotalRaceTime is recorded once a
            // race, and the position stops updating.
            if (countLaps() == lapCounts) {
                car.steerangle = 0;
                car.throttle = 0;
                car.brake = 100;

                if (TotalRaceTime == 0) {
                    TotalRaceTime = System.currentTimeMillis() - RaceStartTime;
                }

                // Only the full-brake branch of do_physics sets both components to exactly zero.
                if ((car.velocity.x == 0) && (car.velocity.y == 0)) {
                    raceOver = true;
                }

            } else {
                FinishPlace = computePosition();


            }


            //the player car
            if (Math.abs(car.sideslip) > 0.4f) {
                ((Mesh) groups[0].find(M3G_SKIDS)).setRenderingEnable(true);
            } else {
                ((Mesh) groups[0].find(M3G_SKIDS)).setRenderingEnable(false);
            }

            cdrive(car);
            if (Opponents != null) {
                for (int k = 0; k < Opponents.length; k++) {
                    Opponents[k].countLaps();
                }

                for (int k = 0; k < Opponents.length; k++) {
                    // A finished opponent gets no more physics or movement, so it freezes where it
                    // is; the brake setting only matters to code that reads it.
                    if (Opponents[k].laps == lapCounts) {
                        //stop an opponent that has finished all laps
                        Opponents[k].state.throttle = 0;
                        Opponents[k].state.brake = 100;
                    } else {
                        // Later grid slots are held back less. Example with three opponents: k=0
                        // gets -45, k=1 gets -22 from integer division, k=2 gets -15, giving
                        // throttles 15, 38 and 45.
                        ai_driveCar(Opponents[k], car, -(Opponents.length * 15 / (k + 1)));
                        Opponents[k].moveCar();
                        Opponents[k].setOrientation();
                    }
                }
            }
            kmh = (int) (Math.sqrt(car.velocity_wc.x * car.velocity_wc.x + car.velocity_wc.y * car.velocity_wc.y) * 3.6f);
        } catch (Exception e) {
        }
    }
}
