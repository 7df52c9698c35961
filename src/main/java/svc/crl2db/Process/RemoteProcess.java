package svc.crl2db.Process;

public interface RemoteProcess
{
	public void free(int capacity, int type);
}
