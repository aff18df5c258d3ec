/*
 * Creates a TaskWidgetViewFactory for each list binding, passing the application context and the
 * intent carrying the widget id.
 */
package soltalio.organizer.widget.tasks;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TaskWidgetRemoteViewsService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new TaskWidgetViewFactory(getApplicationContext(), intent);
	}
}
