/*
 * Callbacks that report navigation progress: position along the current leg's path, step changes
 * with an instruction and path range, route completion and deviation levels.
 */
package no.fenreza.tracker.nav;

public interface NavigationListener {
	
	public void onPathUpdate(int legIndex, int pathIndex, double progressToNext, float distToLegEnd);
	public void onStepUpdate(int legIndex, int stepIndex, String instructions, int pathStart, int pathEnd);
	public void onRouteCompleted();
	public void onDeviationChange(int time, int space, String msg);
	
}
