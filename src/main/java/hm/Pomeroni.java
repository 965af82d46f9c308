package hm;

import java.util.Vector;

import robocode.AdvancedRobot;
import robocode.CustomEvent;
import robocode.GunTurnCompleteCondition;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.TurnCompleteCondition;
import robocode.util.Utils;

public class Pomeroni extends AdvancedRobot
{
	int follow;
	String name_follow; // Name of the last followed robot
	double MAX_FOLLOW_DISTANCE = 1000; // If enemy is further away than that, ignore
	double MAX_FIRE_DISTANCE = 700; // If enemy is further away than that, don't shoot
	double MIN_FOLLOW_TIME = 4; // The last followed robot must be shown X more turns ahead, else change the following.
	double MIN_DISTANCE = 200; // Minimum distance to the robot
	double MAX_DISTANCE_AVOID_BULLET = 500; // Maximum distance for avoiding at-fire-bullets
	double last_follow = 0; // Last time we followed an enemy
	double dodge_time = -1; // Time of the last dodge, whose move the scan handler then keeps
	int wallMargin = 40;
	
	int direction = 1; // +1 for forward, -1 for backward
	Vector robots; // store data of enemies
	
	int duel = 0; // True if only one other robot is alive
	double FOLLOW_BLOCK_TIME = 20; // After fleeing, don't follow the robot for this many ticks
	
	double WALLHIT_CHECK_DISTANCE = 40; // If we are that many pixels near a wall, check for wall-collision
	
	double WAY_TOO_CLOSE_DISTANCE = 20; // Minimum distance why I can follow another bot even if that is not my follow target
	
	public void run() {
		// Initialization of the robot should be put here
		
		// Announce yourself!
		out.println("Hello, INSTANSSI 2013!\n" + 
				     "This is Pomeroni v2.0-build1217\n" + 
				   	 "............................................\n" + 
				     "Credits: #instanssi #isobaari JYFL Orbit Pebble Mistral");
		
		// Please clean up your room
		robots = new Vector();
		
		// Initially, no-one is followed
		follow = 0;
		name_follow = "";

		// Keep radar and gun independent of the robot's turns
		setAdjustRadarForRobotTurn(true);
		setAdjustGunForRobotTurn(true);
		
		while (true) {	
			// The radar turn is reissued every tick with a value far larger than any sweep
			// completes, so the radar keeps spinning and scan events keep arriving.
			setTurnRadarLeft(50000);
			CheckBadMovement();
			// Ends this tick; the radar turn and any wall correction queued above run together.
			waitFor(new TurnCompleteCondition(this));
		} // end of turn turnloop
	}

	// onScannerRobot: What to do when you see another robot
	public void onScannedRobot(ScannedRobotEvent e) {
		int found = 0;
		// Robocode headings start at north and grow clockwise, so x takes the sine and y the
		// cosine of this angle.
		double absolute_angle = getHeadingRadians() + e.getBearingRadians();
		Robot enemy = new Robot(); // The enemy that is scanned
		
		if (robots.size() == 1) { // If only one robot on the map
			duel = 1;
		}
		
		for(int i=0; i < robots.size(); i++) {
		    if (e.getName().equals(((Robot)robots.elementAt(i)).GetName())) {
		    	found = 1;
		    	
		    	((Robot)robots.elementAt(i)).SetTime(e.getTime());
		    	((Robot)robots.elementAt(i)).SetX(getX() + e.getDistance() * Math.sin(absolute_angle));
		    	((Robot)robots.elementAt(i)).SetY(getY() + e.getDistance() * Math.cos(absolute_angle));
		    	
		    	enemy = (Robot)robots.elementAt(i);
		    	
		    	// If too much time has passed, remove "follow-block" from this enemy
			    if (enemy.FollowBlocked() > 0 && getTime() - enemy.FollowBlocked() > FOLLOW_BLOCK_TIME) {
			    	enemy.RemoveFollowBlocked();
			    	out.println("Removing follow block for " + enemy.GetName());
			    }
			    
				// Bullet power runs from 0.1 to 3, so an energy drop in (0, 3] hints at a shot. A
				// robot's first rescan compares against an HP of 0, which gives a negative delta
				// and never triggers.
				double delta_hp = ((Robot)robots.elementAt(i)).GetHP() - e.getEnergy();
				if (delta_hp > 0 && delta_hp <= 3) { // Enemy might have fired!
					if (duel == 1 || e.getDistance() < MAX_DISTANCE_AVOID_BULLET) { // At duel, or too close
						PanicAvoidBullet(((Robot)robots.elementAt(i)));
					}
				}
				((Robot)robots.elementAt(i)).SetHP(e.getEnergy());
		    } // end of found
		}
		
		if (found == 0) { // New robot
			Robot nrobo = new Robot();
			nrobo.SetName(e.getName());
			nrobo.SetTime(e.getTime());
			nrobo.SetX(getX() + e.getDistance() * Math.sin(absolute_angle));
			nrobo.SetY(getY() + e.getDistance() * Math.cos(absolute_angle));
			
			out.println("New robot " + e.getName() + " at " + nrobo.GetX() + " , " + nrobo.GetY() + " own position " + getX() + ", " + getY());
			
			robots.addElement(nrobo);
			enemy = nrobo;
			
			if (robots.size() > 1) {
				duel = 0;
			}
		}
		
		if (duel == 0) { // Only do following if not at duel
			
			// Following-check: Am I able/willing to follow this robot?
			int closest = 1; // 1 if we are the closest robot, 0 if not
			// With the 1.01 margin, this robot at 302 still counts as closest against another at
			// 300 (the threshold is 303).
			for(ScannedRobotEvent event : getScannedRobotEvents()) {
				// Note: multiply by 1.01 for preventing too frequent changes
			    if (e.getDistance() > (event.getDistance() * 1.01)) { 
			    	closest = 0;
			    }
			}
			if (closest == 0) {
				return;
			}
			
			// This robot is flagged as follow-blocked!
			if (enemy.FollowBlocked() > 0) {
				return;
			}
			
		    if (e.getDistance() > MAX_FOLLOW_DISTANCE) // Too far awaay, we never follow
		    	return;
		    // If no other robot is close, AND I am already following someone else, don't follow this one
		    if ((getTime() - last_follow) < MIN_FOLLOW_TIME && !e.getName().equals(name_follow) && e.getDistance() > WAY_TOO_CLOSE_DISTANCE) {
		    	return;
		    }
		}
		
		// Velocity of the enemy
		double v = Math.abs(e.getVelocity());
		
		// Take into account that the enemy is moving in some other direction!
		double v_x = v * Math.cos(absolute_angle);
		double v_y = v * Math.sin(absolute_angle);
		
		double dist_x = e.getDistance() * Math.sin(absolute_angle);
		double dist_y = e.getDistance() * Math.cos(absolute_angle);
		
		// Choose firepower based on distance, the further away, the least firepower
		double power = 1;
		if (e.getDistance() < 200) {
			power = 3;
		} else if (e.getDistance() < 350) {
			power = 2.5;
		} else if (e.getDistance() < 500) {
			power = 2;
		}
		
		double enemy_absolute_bearing = e.getBearingRadians() + getHeadingRadians();
		double enemy_perp_vel = e.getVelocity() * Math.sin(e.getHeadingRadians() - enemy_absolute_bearing);
		// Robocode bullet speed: power 3 gives 11, power 1 gives 17.
		double ammo_vel = 20 - 3 * power;
		double time = e.getDistance() / ammo_vel;
		
 		// Body turn towards the predicted enemy position
		double turn = enemy_absolute_bearing - getHeadingRadians() + Math.asin(enemy_perp_vel/ammo_vel);
		
		double absoluteBearing = getHeadingRadians() + e.getBearingRadians();
		turn = Utils.normalRelativeAngle(turn);

		// The gun lead uses the plain ratio of perpendicular speed to bullet speed, which the gun
		// turn takes as radians.
		setTurnGunRightRadians(Utils.normalRelativeAngle(absoluteBearing - getGunHeadingRadians() + e.getVelocity() * Math.sin(e.getHeadingRadians() - absoluteBearing) / ammo_vel));
		
		double mindist = MIN_DISTANCE;
		if (duel == 1)
			mindist *= 1.2; // In duel, keep little more distance
		
		if (e.getDistance() < mindist) {
			out.println("Tooclose, dist " + e.getDistance());
			if (getTime() != dodge_time) {
				// Keep distance
				setAhead(e.getDistance() - mindist);
				 // Block movement
				setTurnRight(20 * Math.sin(getTime()));
			}
			if (Math.abs(getGunTurnRemaining()) < 10) {
				out.println("Close-range shoot!");
				setFire(2.5);
			}
		} else if (getTime() != dodge_time) {
			// setTurnRight takes degrees, so the radian lead angle is converted.
			setTurnRight(RadToDeg(turn) + 20 * Math.sin(getTime()));
			double move = e.getDistance() - MIN_DISTANCE;
			if (move < 0) {
				out.println("WTF, negative movement????");
			}
			
		  	setAhead(direction * move);
		}
	
		// Blocks this handler until the gun finishes turning, so the shot leaves along the aimed
		// heading.
		waitFor(new GunTurnCompleteCondition(this));
		if (e.getDistance() < MAX_FIRE_DISTANCE) {
			setFire(power);
		}
		last_follow = getTime();
		// These feed the MIN_FOLLOW_TIME check on later scans.
		name_follow = e.getName();
	}

	// CheckBadMovement: Have I bumped my head into the wall?
	public void CheckBadMovement() {
		double x = getX();
		double y = getY();
		
		if (x < WALLHIT_CHECK_DISTANCE || y < WALLHIT_CHECK_DISTANCE || getBattleFieldWidth() - x < WALLHIT_CHECK_DISTANCE 
				|| getBattleFieldHeight() - y < WALLHIT_CHECK_DISTANCE) { // Check near the wall			
			double angle = getHeadingRadians();
			// Negative while backing, so the projected point flips to the rear.
			double dist = getDistanceRemaining();
			double dx = dist * Math.sin(angle);
			double dy = dist * Math.cos(angle);
			double newx = getX() + dx;
			double newy = getY() + dy;
			
			// Only reacts when the projected stop point lies within the margin of an edge.
			if (newx < WALLHIT_CHECK_DISTANCE || newy < WALLHIT_CHECK_DISTANCE || getBattleFieldWidth() - newx < WALLHIT_CHECK_DISTANCE
					|| getBattleFieldHeight() - newy < WALLHIT_CHECK_DISTANCE) {
				out.println("Collision........");
				// Avoid going along too long the wall
				setTurnLeft(30);
				setAhead(dist < 0 ? 40 : -40); // Away from the projected point
			}
		}
	}
	
	// PanicAvoidBullet: Try to do some pre-moves if you think the robot
	// may have fired. But if anticipation is wrong, this might create more
	// harm than it fixes.
	public void PanicAvoidBullet(Robot robo) {
		if (duel == 1) {
			out.println("Avoid robo " + robo.GetName());
			dodge_time = getTime();
			setTurnRight(30);
			setAhead(20);
		}
	}
	
	public void onHitByBullet(HitByBulletEvent e) {
	}
	
	public void onHitWall(HitWallEvent e) {
		out.println("Wallhit (why????)");
		setBack(30);
		setTurnLeft(90);
	}
	
	public double DegToRad(double deg) {
		return deg / 360 * 2 * 3.1415926;
	}
	
	public double RadToDeg(double rad) {
		return rad / 6.2831853 * 360;
	}

	public void onHitRobot(HitRobotEvent e) {
	    double enemy_absolute_bearing = e.getBearingRadians() + getHeadingRadians();
	}
	
	public void onSkippedTurn(SkippedTurnEvent e) {
		out.println("Skipped turn :o");
	}
	
	// onRobotDeath: Someone died, who was that again...
	public void onRobotDeath(RobotDeathEvent e) {
	    for(int i=0; i < robots.size(); i++) {
	    	if (e.getName().equals(((Robot)robots.elementAt(i)).GetName())) {
	    		// Names are unique in the list, because a scanned name is added only when not
	    		// found.
	    		robots.remove(i);
	    		out.println("Robot " + e.getName() + " died");
	    	}
	    }
	    
	    // With one tracked enemy left, following and the closest-robot checks are skipped.
	    if (robots.size() == 1) {
	    	// No more follows, we will have a duel
	    	duel = 1;
	    }
	}
	
	public void onCustomEvent(CustomEvent e) {
	}
}
