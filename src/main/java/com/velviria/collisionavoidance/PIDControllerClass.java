package com.velviria.collisionavoidance;

/**
 * Holds one controller's state. Fields are read and written directly.
 */
class PIDControllerClass {
    double SV; //Desired value
    double PV; //Measured value
    double PGain; //Proportional gain
    double DGain; //Derivative gain
    double OldError; //Track the old error
    double Yi; //Accumulated signal for integration
    double Tpi;
    double Td;
    double MV; //Output signal
    double MVOld;
}
