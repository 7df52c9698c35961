/*
 * Declares a single void operation, free, taking two integer identifiers; implementations define
 * its effect.
 */
package svc.crl2db.Process;

public interface RemoteProcess
{
	public void free(int ca_id, int c_id);
}
