package com.velviria.collisionavoidance.radar;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.velviria.collisionavoidance.R;
import com.velviria.collisionavoidance.SimulatorActivity;
import com.velviria.collisionavoidance.openglstuff.MatrixHelper;
import com.velviria.collisionavoidance.openglstuff.TextureHelper;
import com.velviria.collisionavoidance.openglstuff.TextureShaderProgram;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*
    The radar renderer class , contains modelview and projection matrices and rotates them,
    calls all the drawing functions and passes them the matrices to alter the position of
        sprites.
 */
public class RadarRenderer implements GLSurfaceView.Renderer
{

    //screen coordinates of OpenGl Cursor
    private static float currentX, currentY; //the position of the cursor , retrieved from a touch listener
    /**
     * Touch coordinates times 100, truncated to int.
     */
    private static final Point currentPosition = new Point(); // touch position scaled by 100
    static double cursorRangeX, cursorRangeY; //the position of the cursor , retrieved from a touch listener

    //screen pressed or not
    static  boolean screenPressed;

    //sweep is on or off
    static boolean sweepOn = true;

    //checkbox states for range rings , ARPA and true plot vectors
    static boolean isRingsOn , ARPAIsOn , plotVectorsAreTrue;
    /**
     * Parsed as a number every frame. Only DrawHeadingLine tolerates a null or unparseable value.
     */
    public static  String Heading; // the heading , as a string

    /**
     * Equal to pi / 180, so 90 * RADIANS is about 1.5708.
     */
    private static final double RADIANS = 0.017453292519444445;  //degrees to radians conversion factor , Math.sin calculates radians

    private float zrot; // the z axis rotation value of the sweep

    private final float[] projectionMatrix = new float[16]; // create a projection matrix
    private final float[] modelMatrix = new float[16]; // create a model matrix
    /**
     * Sixteen slots are allocated. Slot 9 is never loaded and keeps the value 0.
     */
    private final int[] textures = new int[16]; //array of all the texture IDs
    private final Context myContext; //radar context reference to load textures
    private RadarView radarView; //raderView where we set our openGL code
    private TextureShaderProgram textureProgram; // class that generates shader program
    /**
     * Overwritten every frame from SimulatorActivity.arpaAlarmLimit. The 1 only applies until the
     * first frame.
     */
    private double arpaLimitVal= 1; //in Nautical miles the value that below it the plot vector turns red
    /**
     * A target exactly at the radar range lands 0.88 units from the centre.
     */
    private final float adjustmentFactor = 0.88f; //scales ranges to the radius of the radar image

    //receive the context from the calling activity
    RadarRenderer(Context context)
    {
        myContext = context ;
    }

    /**
     * Runs again whenever the GL context is recreated. It reloads every texture and clears the
     * ship selection.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig config)
    {
        //set the clear color value so when the shapes below it are drawn it appears to be black
        GLES20.glClearColor( 0.0f , 0.0f , 0.0f , 0.0f);

        // -1 means no ship is selected to display when the app starts
        RadarScreenClass.shipSelectedToDisplay = -1;

        //create a new instance of the radarView class so that our Va Vb and data get initialised
        radarView = new RadarView();

        // create new instance of the texture shader program class passing it as context the selected activity
        textureProgram = new TextureShaderProgram(myContext);

        //allow for transparency using value
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending applies only to the first frame. DrawCursor ends every frame by
        // setting SRC_ALPHA, ONE_MINUS_SRC_ALPHA, and later frames start from that.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        // these are 3D specific and must be disabled
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // With depth testing off, the call order in onDrawFrame alone decides which sprite covers
        // which.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);


        //textures array contains all the textures  this is the radar panel drawable
        textures[0] = TextureHelper.loadTexture(myContext , R.drawable.radarpanel);

        //heading line sprite
        textures[1] = TextureHelper.loadTexture(myContext , R.drawable.heading);

        // up to down gradient gray style image to mimic a radar sweep effect
        textures[2] = TextureHelper.loadTexture(myContext , R.drawable.sweepgrad);

        //radar echo sprite of a target
        textures[3] = TextureHelper.loadTexture(myContext, R.drawable.radarechosprite);

        //range rings sprite
        textures[4] = TextureHelper.loadTexture(myContext, R.drawable.rings2);

        //trail dot sprite
        textures[5] = TextureHelper.loadTexture(myContext , R.drawable.trailspriteyellow);

        //our cursor image
        textures[6] = TextureHelper.loadTexture(myContext , R.drawable.cursorsprite);

        //plotVectorSquare red
        textures[7] = TextureHelper.loadTexture(myContext , R.drawable.plotvectorsquarespritered);

        //plotVectorArrow red
        textures[8] = TextureHelper.loadTexture(myContext , R.drawable.plotvectorarrowspritered);

        //COMPASS ROSE N - S - E - W
        textures[10] = TextureHelper.loadTexture(myContext , R.drawable.compassrose);

        //BLANK MAP sprite
        textures[11] = TextureHelper.loadTexture(myContext , R.drawable.blankmap);

        //plotVectorSquare white
        textures[12] = TextureHelper.loadTexture(myContext , R.drawable.plotvectorsquarespritewhite);

        //plotVectorArrow White
        textures[13] = TextureHelper.loadTexture(myContext , R.drawable.plotvectorarrowspritewhite);

        //plotVectorSquare red SHIP SELECTED TOUCH LISTENER
        textures[14] = TextureHelper.loadTexture(myContext , R.drawable.plotvectorsquarespriteredselected);

        //plotVectorSquare white SHIP SELECTED TOUCH LISTENER
        textures[15] = TextureHelper.loadTexture(myContext , R.drawable.plotvectorsquarespritewhiteselected);

    }

    //static functions to handle touch events and pass data to the renderer

    //TOUCH FUNCTIONS PASSED in the RADAR RENDERER


    static void handleTouchPress(float pressureX , float pressureY)
    {

        cursorRangeX = pressureX;
        // The y axis is negated for the range readout only. The sprite position uses the unnegated
        // value.
        cursorRangeY = -1*pressureY;
        currentX = pressureX; // touch position normalized to Open GL units
        currentY = pressureY;

        screenPressed = true;
        // The cast truncates toward zero, so 0.567 becomes 56 and -0.567 becomes -56.
        currentPosition.x = (int) (pressureX *100);
        currentPosition.y = (int) (pressureY *100);

    }

    /**
     * A drag moves the range readout and, once the screen has been pressed, the cursor sprite.
     */
    static void handleTouchDrag(float pressureX , float pressureY)
    {
        //update the sprite
       cursorRangeX = pressureX ;
        cursorRangeY = -1*pressureY ;

        // Before the first press, a drag leaves currentPosition unchanged. Nothing in this class
        // clears screenPressed.
        if(screenPressed)
        {
            currentX = pressureX;
            currentY = pressureY;
            currentPosition.x = (int) (pressureX* 100);
            currentPosition.y = (int) (pressureY* 100);
        }

    }




    /**
     * The aspect ratio uses float division, so a height of 0 gives infinity rather than an
     * exception.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height)
    {
        //set the viewport so that the projective view if the width to height is ok
        // and anything outside of the viewport gets clipped
        GLES20.glViewport( 0 , 0 , width , height);
        // perspective projection with a 45 degree field of view and near / far planes at 1 and 10
        MatrixHelper.perspectiveM(projectionMatrix , 45 , (float) width / height , 1f , 10f); // create new projection matrix

        // projection matrix is fixed and is used for future calculations , multiplication of the modelview
        // and projection vector is a standard OpenGL Procedure
        Matrix.setIdentityM(modelMatrix , 0);
        // The -2.5 translation places the scene between the near plane at 1 and the far plane at
        // 10.
        Matrix.translateM(modelMatrix , 0 , 0f, 0f , -2.5f); //initialise a model matrix that is translated back 2.5 units

        float [] temp_matrix = new float [16]; //Matrix.multiplyMM does not let for input_matrix parameter to be both an input
        //and result_matrix parameter ,only one at a time , so we create a temporary variable

        //generally for modelVector multiplication the projection matrix is multiplied by the model matrix in that order
        Matrix.multiplyMM(temp_matrix , 0 , projectionMatrix , 0 , modelMatrix , 0); // multiply
        System.arraycopy(temp_matrix, 0 , projectionMatrix  , 0 , 16); // copy contents of temp array to result array
        // A surface change restarts the sweep at 0 degrees.
        zrot = 0f; // the z axis rotation value of the image
    }

    /**
     * The sweep advances 2 degrees per frame, so a full turn takes 180 frames. The draw order sets
     * the layering: rings, heading line, echoes, trails and vectors, then the panel over them,
     * then the sweep and cursor on top.
     */
    @Override
    public void onDrawFrame(GL10 gl10)
    {
        //clear the color buffer
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT );
        // advance the sweep rotation every frame
        zrot += 2f;

        //reset to identity before calling any methods to rotate to get the original view
        Matrix.setIdentityM(projectionMatrix , 0);

        //get the bool state value for the display and user preferences
        isRingsOn = RadarScreenClass.isRingsOn;

        //set the value of the arpaLimitVal variable to the one selected by the user
        arpaLimitVal = Double.parseDouble(SimulatorActivity.arpaAlarmLimit);

        DrawRangeRings(isRingsOn); //draw the rings if unchecked we don't show

        //CALL TO METHODS TO DRAW THE USER AND DISPLAY PREFERENCE

        DrawHeadingLine(Heading); //heading line
        //get our adjusted sweep value if isOn set this value and we draw or not the sweep
        sweepOn = RadarScreenClass.sweepOn;

        DrawFakeTargets(); //draws the targets currently within radar range

        // Target trails and own-ship trails share one toggle.
        boolean isTrailsOn  = RadarScreenClass.isTrailsOn;
        DrawFakeTargetTrails(isTrailsOn);
        DrawOwnShipTrails(isTrailsOn);
        //user says if the ARPA is turned on or off and if plot vectors are target based or own ship based
        ARPAIsOn = RadarScreenClass.ARPAIsOn;
        // These fields are read inside DrawPlotVectors, so they must be copied before that call.
        plotVectorsAreTrue = RadarScreenClass.plotVectorsAreTrue;
        DrawPlotVectors(ARPAIsOn);
        // The panel is drawn after the echoes, trails and vectors so that anything under its
        // opaque parts is hidden.
        DrawRadar();  // draw the radar last so it covers the targets when they are behind the panel

        DrawSweep(sweepOn);
        DrawCursor(); //cursor last so it is drawn over the Radar objects

    }

    private void DrawRadar()
    {

        //heading in degrees
        double RadHeading = Float.parseFloat(Heading) ;

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //check preference for headup Course Up // change this for compass rose as well
        if(SimulatorActivity.ShowHeadUp)
        {
            // Head-up turns the compass rose by 360 - heading. A heading of 90 gives 270, so the
            // rose's 90 mark points up.
            Matrix.setRotateM(projectionMatrix  , 0 , (float)(360 -RadHeading ) , 0 , 0 , -1f);  //360 is when heading is 0

            Matrix.translateM(projectionMatrix , 0 , 0f, 0f ,0f);

            // The z scale of 0.01 flattens the quad. Only x and y matter for these flat sprites.
            Matrix.scaleM( projectionMatrix , 0 , 1f , 1f , 0.01f );

        } else

        {
            Matrix.setRotateM(projectionMatrix, 0, 0, 0, 0, -1f);
            Matrix.translateM(projectionMatrix, 0, 0f, 0f, 0f);

            Matrix.scaleM(projectionMatrix, 0, 1f, 1f, 0.01f); //
        }

        //if in course up subtract the angle from 360 so that it points in the proper direction
        //alternatively you will point it in the 360 - angle directions

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        textureProgram.useProgram(); // tell opengl that we want to use this program
        textureProgram.setUniforms(projectionMatrix , textures[10]); // apply our texture to the square
        radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
        radarView.draw(); // draw the data to the screen

        //counter rotation so that rings and panel remain fixed (don't seem to rotate as the ship rotates)

        if(SimulatorActivity.ShowHeadUp)
        {
            Matrix.setRotateM(projectionMatrix  , 0 , (float)(RadHeading -360) , 0 , 0 , -1f);
        }

        // The panel is always drawn with no rotation, in both modes, so it stays fixed on screen.
        Matrix.setRotateM(projectionMatrix, 0, 0, 0, 0, -1f);
        Matrix.translateM(projectionMatrix, 0, 0f, 0f, 0f);

        Matrix.scaleM(projectionMatrix, 0, 1f, 1f, 0.01f);

        //draw the panel -- no rotations for the panel

        //control panel sprite in front of all the others so this is counter rotated

        //SWITCH TO NORMAL BLENDING FUNCTION
        //blend the semi transparent red portion appropriately
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        textureProgram.useProgram(); // tell opengl that we want to use this program
        textureProgram.setUniforms(projectionMatrix , textures[0]); // apply our texture to the square
        radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
        radarView.draw(); // draw the data to the screen

    }

    private void DrawRangeRings(boolean isOn)
    {
        // check if the user set to draw or not , if not we do not do

        if(!isOn)
        return;

        // The rings sprite is turned by a fixed 255 degrees in both modes. It never follows
        // heading.
        Matrix.setRotateM( projectionMatrix , 0 , 255, 0 , 0 , -1f);

        textureProgram.useProgram(); // tell opengl that we want to use this program
        textureProgram.setUniforms(projectionMatrix , textures[4]); // apply our texture to the square
        radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
        radarView.draw(); // draw the data to the screen


        //this sprite is the rings sprite
    }

    //draws an echo for every active target that is within radar range

    private void DrawFakeTargets()
    {

        //heading in degrees
        double RadHeading = Float.parseFloat(Heading) ;


        if(SimulatorActivity.myShip == null ) //do nothing if no ship is selected
            return;

        //gets the targets arrays and if one of them is set to true , it appears on screen
        //first get the current value of radar screen RadarRang
        float RadarRang = Float.parseFloat(RadarScreenClass.RadarRange.replace(",", "."));

        // Only a NullPointerException is caught. It ends the echo drawing for this frame, and the
        // rest of the frame still draws.
        try
        {
            for (int target = 0; target < SimulatorActivity.myShip.Targets.length ; target++)
            {

                if(SimulatorActivity.myShip.Targets[target]) // if target is set to true
                {

                    float TrueBearing =  (float) SimulatorActivity.myShip.ShipBearing[target];
                    float ShipRange = (float) SimulatorActivity.myShip.ShipRange[target];

                    //range scaled to the radius of the radar image
                    float xScaled = ShipRange * adjustmentFactor / RadarRang;

                    // A radar range of 0 makes xScaled infinite or NaN. This test then fails for
                    // any non-negative range, so nothing is drawn.
                    if (ShipRange < RadarRang) //if range of the ship is smaller than that of the radar it appears
                    {

                        if (SimulatorActivity.ShowHeadUp) {
                            // In head-up mode the picture turns by 360 - heading. With heading 90
                            // and bearing 45, the rotation is 45 + 270 = 315, which puts the echo
                            // 45 degrees left of up.
                            Matrix.setRotateM(projectionMatrix, 0, 0 + TrueBearing + (float) (360 - RadHeading), 0, 0, -1f);
                        } else {
                            Matrix.setRotateM(projectionMatrix, 0, 0 + TrueBearing, 0, 0, -1f);
                        }

                        // The rotation is about -z, so positive angles turn clockwise. Bearing 0
                        // puts the echo straight up and bearing 90 puts it to the right. The
                        // translation along y then moves it out by the scaled range.
                        Matrix.translateM(projectionMatrix , 0 , 0f, xScaled , 0f);
                        Matrix.scaleM(projectionMatrix, 0, 0.01f, 0.01f, 0.01f);



                        textureProgram.useProgram(); // tell opengl that we want to use this program
                        textureProgram.setUniforms(projectionMatrix, textures[3]); // apply our texture to the square
                        radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
                        radarView.draw(); // draw the data to the screen
                    }

                }

            }

        } catch (NullPointerException e)
        {
            return;
        }


    }

    private void DrawOwnShipTrails(boolean isOn)
    {

        if (!isOn)
            return;

        if(SimulatorActivity.myShip == null ) //do nothing if no ship is selected
            return;


        //update the sprites to be drawn constantly from the physics class
        float RadarRang = Float.parseFloat(RadarScreenClass.RadarRange.replace(",", "."));


        //GET OWNSHIP POSITION FIRST AND PASS THEM TO THE VARIABLES
        double ownShipLatitude = SimulatorActivity.PosLat;
        double ownShipLongitude = SimulatorActivity.PosLon;
        double RadHeading = Float.parseFloat(Heading);

        //REMEMBER THAT ONLY FOR (TRAIL_TRAKER) STEPS THERE ARE ACTUAL VALUES
        for (int trailPtIndex = 0; trailPtIndex < SimulatorActivity.myShip.Target_Tracker; trailPtIndex++) {

            // STEP THROUGH THE ARRAYS TO EXTRACT THE ACTUAL INDEP VARIABLES
            double shipLatitudeTrail = SimulatorActivity.Lat[trailPtIndex]; //
            double shipLongitudeTrail = SimulatorActivity.Lon[trailPtIndex];


            //solve the triangle to get the range and bearing from latitude , longitude coordinates
            //x is northing and y is easting
            double x_miles = (shipLatitudeTrail - ownShipLatitude) * 60;
            // One degree is 60 nautical miles, so a 0.1 degree difference gives 6 miles, in
            // longitude too, as own ship moves.
            double y_miles = (shipLongitudeTrail - ownShipLongitude) * 60; //degrees * 60 = nautical miles



            //get the true range
            double TrueRange =  Math.sqrt((x_miles*x_miles) + (y_miles*y_miles) ); //the range

            float TrueBearing = 0;
            // The atan is skipped when the latitudes match, because x_miles is zero there. The
            // bearing is then taken from longitude alone.
            if(shipLatitudeTrail != ownShipLatitude)
            {
                // atan only returns -90..90 degrees. The checks that follow shift the result by
                // 180 or 360, depending on which side of own ship the trail point lies.
                TrueBearing = (float)(Math.atan( y_miles / x_miles) / RADIANS);
            }

            if (shipLatitudeTrail == ownShipLatitude)
            {

                if(ownShipLongitude > shipLongitudeTrail)
                {
                    TrueBearing = 270;
                }
                if (ownShipLongitude <= shipLongitudeTrail)
                    TrueBearing = 90;
            }

            if (ownShipLongitude < shipLongitudeTrail && TrueBearing < 0 )
                TrueBearing += 180;

            if (ownShipLongitude > shipLongitudeTrail && TrueBearing < 0)
            {
                TrueBearing += 360;
            }

            if (shipLatitudeTrail < ownShipLatitude && shipLongitudeTrail <= ownShipLongitude)
                TrueBearing += 180;


            float RangeScaled = (float) (adjustmentFactor * TrueRange / RadarRang); //the radar image is much bigger than this
            //so the scaling is appropriate

            if (TrueRange < RadarRang) //only trail dots within the radar range are drawn
            {

                if (SimulatorActivity.ShowHeadUp)
                {
                    Matrix.setRotateM(projectionMatrix, 0,  TrueBearing + (float) (360 - RadHeading), 0, 0, -1f);
                } else
                    Matrix.setRotateM(projectionMatrix, 0, TrueBearing, 0, 0, -1f);


                Matrix.translateM(projectionMatrix , 0 , 0f, RangeScaled , 0f);
                Matrix.scaleM( projectionMatrix , 0 , 0.01f , 0.01f , 0.01f );

                textureProgram.useProgram(); // tell opengl that we want to use this program
                textureProgram.setUniforms(projectionMatrix, textures[5]); // apply our texture to the square
                radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
                radarView.draw();

            }


        }

    }

    private void DrawFakeTargetTrails(boolean isOn)
    {
        if (!isOn)
            return;

        if(SimulatorActivity.myShip == null ) //do nothing if no ship is selected
            return;

        if(SimulatorActivity.myShip.Targets.length == 0)
            return;

        //update the sprites to be drawn constantly from the physics class
        //WRITES THE TRAILS CALCULATED AND STORED IN THE ARRAYS DUE TO ALL SHIPS AND AT CORRECT CONDITIONS


        double RadHeading = Float.parseFloat(Heading);
        // The range string may use a comma decimal separator. Float.parseFloat rejects "1,5", so
        // it is rewritten to "1.5" first.
        float RadarRang = Float.parseFloat(RadarScreenClass.RadarRange.replace(",", "."));


        // Exactly 6 target slots are assumed. Targets must therefore hold at least 6 entries, or
        // indexing throws.
        for (int trailPtTrack = 0; trailPtTrack < 6; trailPtTrack++) //go through the targets
        {

            if(SimulatorActivity.myShip.Targets[trailPtTrack]) // if the target is true
            {


                // The inner bound is Targets.length, not 12, so the number of trail points read
                // per target follows the size of the Targets array.
                for (int trailPtIndex = 0; trailPtIndex < SimulatorActivity.myShip.Targets.length ; trailPtIndex++) {

                    //get the bearings and ranges of the appropriate targets trails (12 entries per target)



                    float TrueBearing =  (float) SimulatorActivity.myShip.TargetTrailsBearing[trailPtIndex + (trailPtTrack * 12)];
                    float ShipRange = (float)SimulatorActivity.myShip.TargetTrailsRange[trailPtIndex+ (trailPtTrack * 12)];

                    //range scaled to the radius of the radar image
                    float xScaled = ShipRange * adjustmentFactor / RadarRang;

                    if (ShipRange < RadarRang) //if range of the ship is smaller than that of the radar it appears
                    {



                        if (SimulatorActivity.ShowHeadUp) {
                            Matrix.setRotateM(projectionMatrix, 0, TrueBearing + (float) (360 - RadHeading), 0, 0, -1f);
                        } else
                            Matrix.setRotateM(projectionMatrix, 0, 0 + TrueBearing, 0, 0, -1f);


                       Matrix.translateM(projectionMatrix , 0 , 0f, xScaled , 0f);
                        Matrix.scaleM(projectionMatrix, 0, 0.01f, 0.01f, 0.01f);

                        textureProgram.useProgram(); // tell opengl that we want to use this program
                        textureProgram.setUniforms(projectionMatrix, textures[5]); // apply our texture to the square
                        radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
                        radarView.draw(); // draw the data to the screen


                    }

                }

            }

        }

    }
    private void DrawCursor()
    {
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        //set the cursor position every time using the standard translation

        Matrix.setRotateM(projectionMatrix , 0 , 0 , 0 , 0 , -1f);
        // The raw touch values are used directly as GL translation, so the touch listener must
        // already supply GL units.
        Matrix.translateM(projectionMatrix , 0 , currentX , currentY , 0f);
        // At 0.1 the cursor is ten times the size of an echo sprite.
        Matrix.scaleM( projectionMatrix , 0 , 0.1f , 0.1f , 0.01f );

        textureProgram.useProgram(); // tell opengl that we want to use this program

        textureProgram.setUniforms(projectionMatrix , textures[6]); // apply our texture to the square
        radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
        radarView.draw(); // draw the data to the screen

        //RESTORE THE NORMAL ALPHA BLEND FUNCTION
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }



   /**
    * The parameter hides the Heading field. A null or unparseable heading falls back to 0 instead
    * of throwing, unlike the parses in the other draw methods.
    */
   private void DrawHeadingLine(String Heading)
   {
       //use try catch here to avoid error when string is not yet initialised to avoid nullpointerexceptions at startup
       float RadHeading = 0;
       try {
           RadHeading = Float.parseFloat(Heading);
       }
       catch (Exception e)
       {
           //do nothing and use default heading value
       }
       //set the angle here , also counter rotation having it pointing to 0,0,-1
       if(SimulatorActivity.ShowHeadUp)
       { Matrix.setRotateM(projectionMatrix  , 0 , 0  , 0 ,0 , -1f);}
       else
       {
           // North-up turns the heading line by the heading. Head-up keeps it pointing straight
           // up.
           Matrix.setRotateM(projectionMatrix  , 0 , 0 + RadHeading  , 0 ,0 , -1f);
       }

       textureProgram.useProgram(); // tell opengl that we want to use this program
       textureProgram.setUniforms(projectionMatrix , textures[1]); // apply our texture to the object
       radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
       radarView.draw();


   }

    /**
     * The blend function is set before the on/off check. When the sweep is off, additive blending
     * stays active until DrawCursor sets it again.
     */
    private void DrawSweep(boolean isOn)
    {

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        // zrot only ever grows. The rotation is applied modulo a full turn by the sine and cosine
        // inside setRotateM.
        Matrix.setRotateM(projectionMatrix  , 0 , zrot  , 0 ,0 , -1f);

        if(!isOn) //if its not on do not draw
            return;

        textureProgram.useProgram(); // tell opengl that we want to use this program
        textureProgram.setUniforms(projectionMatrix , textures[2]); // apply our texture to the object
        radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
        radarView.draw();

        //RESTORE THE NORMAL ALPHA BLEND FUNCTION
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    //CALCULATE AND DRAW PLOT VECTORS


    //plotVectorsAreTrue stores the display selection (draw true target plot vectors or relative ones)


    private void DrawPlotVectors(boolean isOn)
    {
        if (!isOn) //IF ARPA IS OFF SKIP THIS BLOCK
            return;

        //THIS IS THE MAIN BLOCK THAT SETS THE VECTOR VARIABLES FOR EACH TARGET IT DRAWS THE VECTOR
        //1 SINGLE ARROW AND ONE SQUARE EACH TIME

        if(SimulatorActivity.myShip == null ) //do nothing if no ship is selected
            return;


        float RadarRang = Float.parseFloat(RadarScreenClass.RadarRange.replace(",", "."));

        float [] temp_matrix = new float[16];// TEMP MEM ARRAY
        double RadHeading = Float.parseFloat(Heading);



        // Same fixed 6 target slots as the trail loop. Targets, ShipBearing, ShipRange, ShipSpeed
        // and ShipCourse must all hold at least 6 entries.
        for (int target = 0; target < 6; target++) //go through the targets
        {
            if (SimulatorActivity.myShip.Targets[target]) // if this code block runs the target is true and can be drawn
            {


                float TrueBearing = (float) SimulatorActivity.myShip.ShipBearing[target];
                float ShipRange = (float) SimulatorActivity.myShip.ShipRange[target];

                //range scaled to the radius of the radar image
                float rScaled = adjustmentFactor * ShipRange / RadarRang;


                double[] ARPACalcValues = returnCPAandTCPA(SimulatorActivity.Speed, SimulatorActivity.ActualHeading, SimulatorActivity.myShip.ShipSpeed[target], SimulatorActivity.myShip.ShipCourse[target], SimulatorActivity.myShip.ShipRange[target], SimulatorActivity.myShip.ShipBearing[target]);

                float CPAInMiles = (float) ARPACalcValues[0];
                float ResultantVectorCourse;
                float ResultantVectorSpeed;

                //if the user says that the plot vectors are true or the own ship makes no speed in water (zero)
                // then don't bother displaying the relative plot vectors


                if (plotVectorsAreTrue || SimulatorActivity.Speed == 0) {
                    // True vectors use the target's own course and speed. They are also used when
                    // own speed is 0, because the relative and true vectors then coincide.
                    ResultantVectorCourse = (float) SimulatorActivity.myShip.ShipCourse[target];
                    ResultantVectorSpeed = (float) SimulatorActivity.myShip.ShipSpeed[target]; //in fact this is the true vector speed
                } else {
                    ResultantVectorCourse = (float) ARPACalcValues[2]; // relative vector course
                    ResultantVectorSpeed = (float) ARPACalcValues[3];  // relative vector speed
                    // The sine-rule speed becomes 0/0 when the two courses match. In the worked
                    // example the result is NaN. A length of 1 is substituted so the arrow is
                    // still drawn.
                    if (Double.isNaN(ResultantVectorSpeed)) {
                        ResultantVectorSpeed = 1f;
                    }
                    //this statement makes sure that the vector null is not displayed


                }


                if (ShipRange < RadarRang) //if range of the ship is smaller than that of the radar it appears
                {

                    //Convert TrueBearing and Course to radians and use sin() and cos() to initialise x , y coordinates of vertex
                    double R_TrueBearing_Course = (TrueBearing - ResultantVectorCourse + 90) * RADIANS;

                    float x;
                    // x = r*sin(B - C) and y = r*cos(B - C). After the clockwise rotation by
                    // course C, this puts the sprite at bearing B and range r while the sprite
                    // stays aligned with C. In head-up mode both angles are shifted by the same
                    // 360 - heading.
                    x = (float) (-1 * (rScaled * Math.cos(R_TrueBearing_Course)));
                    float y;
                    y = (float) (rScaled * Math.sin(R_TrueBearing_Course));

                    //set the objects orientation
                    // y = hypotenuse .sin(theetha) , x=  h.cos(theetha)

                    Matrix.setIdentityM(projectionMatrix, 0);  // DRAW ARROW FIRST THEN SQUARE

                    if (SimulatorActivity.ShowHeadUp) {
                        Matrix.setRotateM(temp_matrix, 0, 0 + ResultantVectorCourse + (float) (360 - RadHeading), 0, 0, -1f);
                    } else {
                        Matrix.setRotateM(temp_matrix, 0, 0 + ResultantVectorCourse, 0, 0, -1f);// place temp value in the mem array
                    }
                    // multiplyMM cannot write into one of its inputs, so a copy is taken. Since
                    // projectionMatrix was just reset to identity, the product equals temp_matrix.
                    float[] Result_Matrix = projectionMatrix.clone();
                    // multiply the copy by the rotation and store the result in the projection matrix
                    Matrix.multiplyMM(projectionMatrix, 0, Result_Matrix, 0, temp_matrix, 0);



                    // These translations run in the rotated frame, so x and y are measured along
                    // the course-aligned axes.
                    Matrix.translateM(projectionMatrix, 0, x, 0, 0f);
                    Matrix.translateM(projectionMatrix, 0, 0f, y, 0f);


                    //Vector_Length
                    //this section gets the vector length as set by user and scales it accordingly

                    switch (SimulatorActivity.Vector_Length) {
                        case 3:
                            // The arrow length is 0.0017 times the distance run in the chosen
                            // minutes. For 12 minutes at 10 knots that is 0.0017 * 120 = 0.204.
                            // Any Vector_Length other than 3, 6, 12 or 24 leaves the arrow
                            // unscaled at full quad size.
                            Matrix.scaleM(projectionMatrix, 0, 0.05f, (float) (0.0017 * (3 * ResultantVectorSpeed)), 0.01f);
                            break;
                        case 6:
                            Matrix.scaleM(projectionMatrix, 0, 0.05f, (float) (0.0017 * (6 * ResultantVectorSpeed)), 0.01f);
                            break;
                        case 12:
                            Matrix.scaleM(projectionMatrix, 0, 0.05f, (float) (0.0017 * (12 * ResultantVectorSpeed)), 0.01f);
                            break;
                        case 24:
                            Matrix.scaleM(projectionMatrix, 0, 0.05f, (float) (0.0017 * (24 * ResultantVectorSpeed)), 0.01f);
                            break;
                    }

                    textureProgram.useProgram(); // tell opengl that we want to use this program

                    // An arrow is drawn red when 0 <= CPA < the alarm limit, a collision course
                    // included. The -1 returned for a non-closing target gets the white texture.
                    if (CPAInMiles< arpaLimitVal && CPAInMiles >= 0) {
                        textureProgram.setUniforms(projectionMatrix, textures[8]); // apply the int value of the texture
                    }
                    else
                    {
                        textureProgram.setUniforms(projectionMatrix, textures[13]); // apply the int value of the texture
                        // non-dangerous
                    }
                    radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
                    radarView.draw(); // draw the data to the screen

                    //NOW THE ARROW HAS BEEN DRAWN

                    //DRAW THE SQUARE

                    Matrix.setIdentityM(projectionMatrix, 0);

                    //set heading true then
                    if (SimulatorActivity.ShowHeadUp) {
                        Matrix.setRotateM(temp_matrix, 0, 0 + ResultantVectorCourse + (float) (360 - RadHeading), 0, 0, -1f);
                    } else {
                        Matrix.setRotateM(temp_matrix, 0, 0 + ResultantVectorCourse, 0, 0, -1f);// place temp value in the mem array
                    }
                    float[] Result_Matrix2 = projectionMatrix.clone();
                    // multiply the copy by the rotation and store the result in the projection matrix
                    Matrix.multiplyMM(projectionMatrix, 0, Result_Matrix2, 0, temp_matrix, 0);


                    Matrix.translateM(projectionMatrix, 0, x, 0, 0f);
                    Matrix.translateM(projectionMatrix, 0, 0f, y, 0f);


                    // The square sits at the same spot as the arrow's base, drawn 0.05 units on
                    // each side.
                    Matrix.scaleM(projectionMatrix, 0, 0.05f, 0.05f, 0.01f);

                    textureProgram.useProgram(); // tell opengl that we want to use this program

                    if (CPAInMiles < arpaLimitVal && CPAInMiles >= 0) {
                        //if the ship selected is not the one then apply the second , the remaining texture
                        if(target != RadarScreenClass.shipSelectedToDisplay)
                        {
                            textureProgram.setUniforms(projectionMatrix, textures[7]); // apply the int value of the texture
                        }
                        //selected ship with a dangerous CPA
                        else
                        {
                            textureProgram.setUniforms(projectionMatrix, textures[14]);
                        }

                    }


                    else {
                        //if the ship selected is not the one then apply the second , the remaining texture
                        if (target != RadarScreenClass.shipSelectedToDisplay)
                        {
                            textureProgram.setUniforms(projectionMatrix, textures[12]); // apply the int value of the texture
                        }
                        //selected ship with a non-dangerous CPA
                        else
                        {
                            textureProgram.setUniforms(projectionMatrix, textures[15]);
                        }
                    }


                    radarView.bindData(textureProgram);  //binds the data in vbo to our projection matrix
                    radarView.draw(); // draw the data to the screen

                }


            }
        }

    }

    /**
     * Returns {CPA, TCPA in minutes, relative vector course, relative vector speed}. Bearings and
     * courses are in degrees. The x axis is north (cos) and the y axis is east (sin). Example: a
     * stationary target 5 miles dead ahead, with own ship on course 0 at 10 knots, gives {0, 30,
     * 0, NaN}.
     */
    static double[] returnCPAandTCPA(double OwnShipSpeed , double OwnShipCourse ,double TargetSpeed , double TargetCourse  , double TargetRange , double TargetBearing )
    {

// phase 1 calculate CPA and TCPA of the target as seen from the observer
// phase 2 calculate relative plot vector

        double[] ARPAResults = {0, 0, 0, 0}; //first value is the CPA second TCPA THIRD COURSE OF RESULTANT VELOCITY VECTOR SPEED - FOURTH AND LAST
        //CPA , TCPA, COURSE RESULTANT VECTOR , SPEED RESULTANT VECTOR



        //FIRST DETERMINE INITIAL VALUES OF Xi, Yi and Vx and Vy
        double TargetBearInRads = TargetBearing * (Math.PI / 180);
        double OwnShipCourseInRads = OwnShipCourse * (Math.PI / 180);
        double TargetCourseInRads = TargetCourse * (Math.PI / 180);

        // x0 is the north offset and y0 is the east offset of the target, in the same units as
        // TargetRange.
        double x0 = TargetRange * Math.cos(TargetBearInRads);
        double y0 = TargetRange * Math.sin(TargetBearInRads);

        // value of Vx and Vy of the target

        double Vx = (TargetSpeed * Math.cos(TargetCourseInRads)) - (OwnShipSpeed * Math.cos(OwnShipCourseInRads));
        // Vx and Vy form the target velocity relative to own ship, that is target minus own.
        double Vy = (TargetSpeed * Math.sin(TargetCourseInRads)) - (OwnShipSpeed * Math.sin(OwnShipCourseInRads));


        //1st condition to apply the formula
        double dr_plus_DotProd = (x0 * Vx) + (y0 * Vy);

        // A dot product of zero or more means the range is not decreasing. This includes a zero
        // relative velocity. CPA and TCPA are both reported as -1.
        if (dr_plus_DotProd >= 0) //target is not closing , CPA and TCPA are shown as negative
        {
            ARPAResults[0] = -1;
            ARPAResults[1] = -1;


            //phase two of the code now we calculate the relative velocity in any given scenario
            double Theetha_Bearing_Course = (OwnShipCourse - TargetCourse) * (Math.PI / 180);

            double Theetha_Resultant_Course = OwnShipSpeed * Math.sin(Theetha_Bearing_Course);
            // If the denominator is zero the tangent becomes infinite, and atan turns that into
            // ±90 degrees. Because atan returns -90..90, the resultant course always stays within
            // 90 degrees of the target course.
            Theetha_Resultant_Course = Theetha_Resultant_Course / (TargetSpeed - (OwnShipSpeed * Math.cos(Theetha_Bearing_Course)));
            //this is the tangent of the thetha
            Theetha_Resultant_Course = Math.atan(Theetha_Resultant_Course);
            Theetha_Resultant_Course = Theetha_Resultant_Course / (Math.PI / 180);


            double Resultant_Course = TargetCourse - Theetha_Resultant_Course;
            ARPAResults[2] = Resultant_Course;

            //speed of resultant vector equals  (v.sin(beta)) / sin(theetha)
            double Theetha_Resultant_Pos_Result = (Math.PI/180) * Theetha_Resultant_Course;
            // This is the sine rule. It yields NaN when both sines are zero, and infinity when
            // only the lower one is.
            double Resultant_Speed = (OwnShipSpeed * Math.sin(Theetha_Bearing_Course)) / Math.sin(Theetha_Resultant_Pos_Result);


            ARPAResults[3] = Resultant_Speed;
        }

        //else-- if negative the target is closing , proceed with the calculation
        else {
            //2nd condition to apply the formula

            double hypotenuse_squared = (Vx * Vx) + (Vy * Vy);

            double dr_Dot_Prod = dr_plus_DotProd * 2;
            //special case -  relative speed is almost zero or the dot product is too large compared to it


            if (Math.abs(hypotenuse_squared) < 0.0001 || (Math.abs(dr_Dot_Prod)) > ((Math.abs(hypotenuse_squared)) * 24)) {

                // A very distant or near-zero relative approach is reported as a CPA of 12 with no
                // TCPA, and a zero relative vector.
                ARPAResults[0] = 12;
                ARPAResults[1] = -1;
                ARPAResults[2] = 0;
                ARPAResults[3] = 0;

            } else //can do calculation
            {
                //IF THE VALUE IS TOO NEGATIVE THEN THE CPA WOULD TAKE IMAGINARY
                //VALUES

                double CPA = (TargetRange * TargetRange);
                // CPA squared = R^2 - (x0*Vx + y0*Vy)^2 / |V|^2, because dr_Dot_Prod is twice the
                // dot product. In the example, 25 - 10000 / 400 = 0.
                CPA = (CPA) - ((((dr_Dot_Prod) * (dr_Dot_Prod)) / (4 * hypotenuse_squared)));


                // Mathematically the value cannot go below zero. A result of zero or less comes
                // from an exact collision course or from rounding, so it is clamped to a CPA of 0.
                if (CPA <= 0) //ambiguity zone
                {
                    CPA = 0;
                    ARPAResults[0] = CPA;
                    // TCPA in minutes = -(dot product) / |V|^2 * 60. In the example, -(-100 / 200)
                    // * 60 = 30 minutes.
                    ARPAResults[1] = -1 * (dr_Dot_Prod / (hypotenuse_squared * 2)) * 60;
                    //phase two of the code now we calculate the relative velocity in any given scenario, we just put the code mirrored here

                    double Theetha_Bearing_Course = (OwnShipCourse - TargetCourse) * (Math.PI / 180);
                    double Theetha_Resultant_Course = OwnShipSpeed * Math.sin(Theetha_Bearing_Course);
                    Theetha_Resultant_Course = Theetha_Resultant_Course / (TargetSpeed - (OwnShipSpeed * Math.cos(Theetha_Bearing_Course)));
                    //this is the tangent of the thetha
                    Theetha_Resultant_Course = Math.atan(Theetha_Resultant_Course);
                    Theetha_Resultant_Course = Theetha_Resultant_Course / (Math.PI / 180);

                    double Resultant_Course = TargetCourse - Theetha_Resultant_Course;
                    ARPAResults[2] = Resultant_Course;
                    //speed of resultant vector equals  (v.sin(beta)) / sin(theetha)
                    double Theetha_Resultant_Pos_Result = (Math.PI/180) * Theetha_Resultant_Course;
                    double Resultant_Speed = (OwnShipSpeed * Math.sin(Theetha_Bearing_Course)) / Math.sin(Theetha_Resultant_Pos_Result);

                    ARPAResults[3] = Resultant_Speed;
                }

                else if (CPA > 0)
                {
                    //IF GREATER THEN WE DO THE NORMAL CALCULATION AND PUT THE RESULT TO THE CORRECT INDICES
                    CPA = Math.sqrt(CPA);
                    ARPAResults[0] = CPA;

                    //the TCPA should be expressed in minutes since the distances are per hour as this is divided by the Vx and Vy velocity componeent

                    ARPAResults[1] = -1 * (dr_Dot_Prod / (hypotenuse_squared * 2)) * 60;
                    //phase two of the code now we calculate the relative velocity in any given scenario we just put the code mirrored here


                    double Theetha_Bearing_Course = (OwnShipCourse - TargetCourse) * (Math.PI / 180);

                    double Theetha_Resultant_Course = OwnShipSpeed * Math.sin(Theetha_Bearing_Course);
                    Theetha_Resultant_Course = Theetha_Resultant_Course / (TargetSpeed - (OwnShipSpeed * Math.cos(Theetha_Bearing_Course)));
                    //this is the tangent of the thetha
                    Theetha_Resultant_Course = Math.atan(Theetha_Resultant_Course);
                    Theetha_Resultant_Course = Theetha_Resultant_Course / (Math.PI / 180);

                    double Resultant_Course = TargetCourse - Theetha_Resultant_Course;
                    ARPAResults[2] = Resultant_Course;


                    double Theetha_Resultant_Pos_Result = (Math.PI/180) * Theetha_Resultant_Course;
                    double Resultant_Speed = (OwnShipSpeed * Math.sin(Theetha_Bearing_Course)) / Math.sin(Theetha_Resultant_Pos_Result);

                    ARPAResults[3] = Resultant_Speed;
                }


            }

        }


        return ARPAResults;
    }



}
