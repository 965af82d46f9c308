/*
 * Holds the tracking record for one scanned enemy: its name, last scan tick, position, energy, and
 * a follow-block tick, all read and written by the robot's scan handler.
 */
package hm;

class Robot {
	private long last_seen;
	private double x;
	private double y;
	private double heading;
	private double gun_direction;
	private double hp;
	private String name;
	/**
	 * -10 means no block; a positive value is the tick the block began, and RemoveFollowBlocked
	 * restores -10.
	 */
	private double follow_blocked = -10;
	
	public Robot() {
		
	}

	public void SetX(double x_) {
		this.x = x_;
	}
	
	public void SetY(double y_) {
		this.y = y_;
	}
	
	public double GetX() {
		return this.x;
	}
	
	public double GetY() {
		return this.y;
	}
	
	public double GetHeading() {
		return this.heading;
	}
	
	public String GetName() {
		return this.name;
	}
	
	public void SetName(String n) {
		this.name = n;
	}
	
	public void SetTime(long time) {
		this.last_seen = time;
	}
	public long GetTime() {
		return this.last_seen;
	}
	
	public double GetHP() {
		return this.hp;
	}
	
	/**
	 * Kept as last seen energy so the next scan can treat a drop of up to 3 as a possible shot.
	 */
	public void SetHP(double hp_) {
		this.hp = hp_;
	}
	
	// Follow is blocked, after fleeing the robot or other reasons...?
	public double FollowBlocked() {
		return this.follow_blocked;
	}
	
	public void SetFollowBlocked(double time) {
		this.follow_blocked = time;
	}
	
	public void RemoveFollowBlocked() {
		this.follow_blocked = -10;
	}
}
