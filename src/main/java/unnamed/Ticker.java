package unnamed;

import java.util.Vector;

/**
 * Queue of route requests, searched a few per frame so that no frame stalls.
 */
public class Ticker
{
	private Loader map;
	private Vector routes;

	public Ticker(Loader map)
	{
		this.map = map;
		routes = new Vector();
	}

	/**
	 * A unit's new route replaces one it still has in the queue.
	 */
	public synchronized void addRoute(Route route)
	{
		for (int n = routes.size() - 1; n >= 0; n--)
		{
			if (((Route) routes.elementAt(n)).unit == route.unit) routes.removeElementAt(n);
		}
		routes.addElement(route);
	}

	/**
	 * Returns and removes the unit's finished route, or null while it still waits.
	 */
	public synchronized Route takeRoute(Unit unit)
	{
		for (int n = 0; n < routes.size(); n++)
		{
			Route route = (Route) routes.elementAt(n);
			if (route.unit == unit && route.status != -1)
			{
				routes.removeElementAt(n);
				return route;
			}
		}
		return null;
	}

	public synchronized void advance(int count)
	{
		for (int n = 0; n < routes.size() && count > 0; n++)
		{
			Route route = (Route) routes.elementAt(n);
			if (route.status == -1)
			{
				route.find(map);
				count--;
			}
		}
	}
}
