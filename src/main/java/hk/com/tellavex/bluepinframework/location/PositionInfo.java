/*
 * Keeps one process-wide record of the user's position, heading and step count, reached through
 * the lazily created getInstance. Position updates shift the old point into lastPosition. The
 * heading is combined with the current event's north offset from EnvironmentInfo, and step count,
 * step length and heading together project a predicted point from the current position. Compass
 * resets are forwarded to the Sensor singleton.
 */
package hk.com.tellavex.bluepinframework.location;

import hk.com.tellavex.bluepinframework.utility.PointD;

public class PositionInfo {
	private static PositionInfo myInfo;

	private boolean isStandStill=true;
	private boolean isPrediction;
	private boolean isOutOfBound;

	private int adjustCounter=0;
	private int backwardCounter = 0;

	private boolean isInterfered=false;

	private PointD currentPosition;
	private PointD lastPosition;
	
	private PointD calculatedPosition;
	
	private int compassStatus=0;

	private boolean isMovingBefore=false;
	private String url;
	private float direction=-1.0f;
	private String updateJS="";
	
	private int stepCounter=0;
	private long totalStepCounter=0;
	/**
	 * Copied once from MyConfig when the singleton is built, and afterwards changed only by
	 * recalculateStepDistance.
	 */
	private float stepDistance=MyConfig.getStepDistance();

	private PointD predictedPoint=new PointD(0,0);


	/**
	 * Starts at 0 and is not taken from MyConfig's setting; it holds only what setDirectionRule
	 * stores.
	 */
	private int directionRule;

	public static PositionInfo getInstance(){
		if(myInfo==null){
			myInfo=new PositionInfo();
		}
		return myInfo;
	}

	private PositionInfo() {

	}

	public PointD getCurrentPosition() {
		return currentPosition;
	}

	public PointD getLastPosition() {
		return lastPosition;
	}
	
	/**
	 * When both lastPosition and the new point are set, an unchanged X and Y leaves both fields
	 * alone. Trace: P1 gives last=null, current=P1; P2 gives last=P1, current=P2; P2 again changes
	 * nothing; null gives last=P2, current=null; then P3 clears last and sets current=P3.
	 */
	public void setCurrentPosition(PointD currentPoint) {
		if(lastPosition!=null && currentPoint!=null){
			if(this.currentPosition==null){
				lastPosition=null;
				this.currentPosition = currentPoint;
			}else{
				if(currentPoint.getX()!=this.currentPosition.getX() || currentPoint.getY()!=this.currentPosition.getY()){
					lastPosition=this.currentPosition;
					this.currentPosition = currentPoint;
				}
			}

		}else{
			lastPosition=this.currentPosition;
			this.currentPosition = currentPoint;
		}
	}

	/**
	 * Makes lastPosition equal currentPosition. When not just stopped, backwardCounter becomes -1,
	 * which addBackwardCounter treats as zero, so its next call returns 1.
	 */
	public void setAsSamePosition(boolean isJustStopped){
		lastPosition=currentPosition;
		if(!isJustStopped){
			backwardCounter=-1;
		}
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isOutOfBound() {
		return isOutOfBound;
	}
	public void setOutOfBound(boolean isOutOfBound) {
		this.isOutOfBound = isOutOfBound;
	}

	public boolean isPrediction() {
		return isPrediction;
	}
	public void setPrediction(boolean isPrediction) {
		this.isPrediction = isPrediction;
	}

	public boolean isStandStill() {
		return isStandStill;
	}
	public void setStandStill(boolean isStandStill) {
		this.isStandStill = isStandStill;
	}


	//direction
	public float getDirectionForMap(){
		// Adds the event's north offset to the raw heading, then wraps by whole turns into 0 to
		// 360. For example, 350 plus 20 gives 370 and then 10, and the default -1 with no event
		// gives 359; exactly 360 is left as is.
		float retAngle=direction+getAngleFromNorth();
		while(retAngle>360 || retAngle<0){
			retAngle+=retAngle<0?360:-360;
		}
		return retAngle;
	}

	public float getNativeDirection() {
		return direction;
	}
	
	public float getAngleFromNorth(){
		int curId = EnvironmentInfo.getInstance().getCurrentEventId();
		// An event id of zero or less means no current event, so no north correction is applied.
		if(curId<=0)
			return 0f;
		return EnvironmentInfo.getInstance().getEvents().get(curId).getDegreeToNorth();
	}

	public void setDirection(float direction) {
		this.direction = direction;
	}
	//end direction

	public int getAdjustCounter() {
		return adjustCounter;
	}
	public int getBackwardCounter() {
		return backwardCounter;
	}
	public int addAdjustCounter() {
		adjustCounter++;
		return adjustCounter;
	}
	public int addBackwardCounter() {
		if(backwardCounter<0)
			backwardCounter=0;
		return ++backwardCounter;
	}
	public void resetAdjustCounter(){
		adjustCounter=0;	
	}
	public void resetBackwardCounter(){
		backwardCounter=0;	
	}

	public boolean isInterfered() {
		return isInterfered;
	}
	public void setInterfered(boolean isInterfered) {
		this.isInterfered = isInterfered;
	}
	public PointD getCalculatedPosition() {
		return calculatedPosition;
	}

	public void setCalculatedPosition(PointD calculatedPosition) {
		this.calculatedPosition = calculatedPosition;
	}
	public void resetCalculatedPosition(){
		this.calculatedPosition=null;
	}

	/**
	 * Projects stepCounter times stepDistance along the map heading, with sin for X and cos for Y;
	 * Y is subtracted unless the event map is reversed. Example: 4 steps of 0.7 at 90 degrees
	 * gives 2.8, so X grows by 2.8 and Y stays. currentPosition and the current event must be
	 * present, and the result is also kept for getPredictedPoint.
	 */
	public PointD calculatePredictedPoint(){
		float distance=stepCounter*stepDistance;

		float x=(float)(Math.sin(Math.toRadians(getDirectionForMap()))*distance);
		float y=(float)(Math.cos(Math.toRadians(getDirectionForMap()))*distance);
		Event curEvent=EnvironmentInfo.getInstance().getEvents().get(EnvironmentInfo.getInstance().getCurrentEventId());

		predictedPoint=new PointD(
				currentPosition.getX() + x,
				curEvent.isReversedMap()?currentPosition.getY()+y:currentPosition.getY()-y
				);
		return predictedPoint;
	}

	public void setToNorth(){
		Sensor.getInstance().setToNorth();
	}
	
	public void resetNorth(){
		Sensor.getInstance().resetNorth();
	}
	
	public void resetPointToBeaconDirection(){
		Sensor.getInstance().resetPointToBeaconDirection();
	}
	
	public boolean isMovingBefore() {
		return isMovingBefore;
	}
	public void setMovingBefore(boolean isMovingBefore) {
		this.isMovingBefore = isMovingBefore;
	}
	public String getUpdateJS() {
		return updateJS;
	}
	public void setUpdateJS(String updateJS) {
		this.updateJS = updateJS;
	}
	public int getCompassStatus() {
		return compassStatus;
	}
	public void setCompassStatus(int compassStatus) {
		this.compassStatus = compassStatus;
	}

	public long getTotalStepCounter() {
		return totalStepCounter;
	}
	
	public long getStepCounter() {
		return stepCounter;
	}

	/**
	 * The per-segment count feeds calculatePredictedPoint and is cleared by resetStepCounter,
	 * while the total keeps counting for the life of the instance.
	 */
	public void addStepCounter() {
		totalStepCounter++;
		this.stepCounter++;
	}

	public void resetStepCounter() {
		this.stepCounter = 0;
	}

	public void recalculateStepDistance(float travelledDistance, int calculatedSteps){
		// Relative gap between the stored step length and the measured one. For example, at 0.7
		// with 5.0 travelled over 10 steps, the ratio is (0.7-0.5)/0.7, about 0.29, so the length
		// shrinks by 5% to 0.665. Gaps within 10% change nothing. Zero steps with a positive
		// distance gives an infinite measured step, so the length grows by 5%.
		float ratio=(stepDistance-(travelledDistance/calculatedSteps))/stepDistance;
		if(Math.abs(ratio)>0.1){
			if(ratio>0){
				stepDistance=(float)(stepDistance*0.95);
			}else{
				stepDistance=(float)(stepDistance*1.05);
			}
		}
	}
	
	public float getStepDistance() {
		return stepDistance;
	}

	public int getDirectionRule() {
		return directionRule;
	}

	public void setDirectionRule(int directionRule) {
		this.directionRule = directionRule;
	}

	public PointD getPredictedPoint() {
		return predictedPoint;
	}
}
