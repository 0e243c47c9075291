/*
 * Stores the per-target state of the simulation as parallel arrays, in which one index in each
 * per-target array describes the same target slot and Targets marks which slots are in use.
 */
package com.velviria.collisionavoidance;

// Holds the simulated targets and their trails
public class BuoysTargetsWaypointsClass {
	  /**
	   * Sets the length of every per-target array; the two trail arrays have their own fixed size
	   * of 145 and do not follow this count.
	   */
	  final int NumberOfTargets = 12;
	  
	  final double[] ShipLength = new double[NumberOfTargets];
	  final double[] ShipWidth = new double[NumberOfTargets];
	  public final double[] ShipRange = new double[NumberOfTargets];
	  
	  public final double[] ShipBearing = new double[NumberOfTargets];
	  public final double[] ShipCourse = new double[NumberOfTargets];
	  public final double[] ShipSpeed = new double[NumberOfTargets];
	  // Latitude and longitude of each target, and its tracker
	  final double[] Latitude_Of_Target = new double[NumberOfTargets];
	  final double[] Longitude_Of_Target = new double[NumberOfTargets];
	  public long Target_Tracker;
	  
	  public final boolean[] Targets = new boolean[NumberOfTargets];
	  public final double[] TargetTrailsRange = new double[145];
	  public final double[] TargetTrailsBearing = new double[145];
	  // Ground course and ground Speed
	  final double[] TGnd_Course = new double[NumberOfTargets];
	  final double[] TGnd_Speed = new double[NumberOfTargets];
	  double Target_Latitude, Target_Longitude;
	  
}
