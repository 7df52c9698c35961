/*
 * Static JDBC helpers that read and update the CRL, CA and request tables used by the CRL
 * collection and verification code. Most methods open their own front-office connection and close
 * the result set, statement and connection in finally. They log any SQLException and fall back to
 * a default result, such as null, false, or the rows read so far, instead of throwing.
 * loadCRLsParams is the exception: it runs on a connection supplied by the caller and leaves that
 * connection open. getInMilliseconde and getInMillisecondeFromMinute convert stored hour and
 * minute settings into millisecond offsets.
 */
package svc.crl2db.Process;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import svc.common.tools.DBSource;
import svc.crl2db.CRLParams;

public class DBCRLParser {

	private final static Logger logger = Logger.getLogger(
			DBCRLParser.class);
	private static final boolean DEBUG = logger.isDebugEnabled();
    

	public DBCRLParser()throws Exception
	{

	}
	
	
	/**
	 * Treats validity as hours. The multiplication is done in long because the constants are long,
	 * so 24 gives 86,400,000.
	 */
	public static long getInMilliseconde(int validity)
	{
		final long hour=3600;
		final long millisecond =1000;

		return validity*hour*millisecond;
	}

	/**
	 * Treats the argument as minutes, so 30 gives 1,800,000 ms.
	 */
	public static long getInMillisecondeFromMinute(int minute)
	{
		final long minut=60;
		final long millisecond =1000;

		return minute*minut*millisecond;
	}

	/**
	 * Returns null when the procedure yields no row or when the call fails.
	 */
	public static CAPolicyInfo getCAPolicyInfo(int id_crl, int id_crl_issuer)
	{
		ResultSet r = null;
		CallableStatement c = null;
		Connection con = null;
		CAPolicyInfo rParams = null;
		try
		{
			
			con = DBSource.getFrontOfficeConnection();
        	c =
				con.prepareCall("{ CALL getCAInfos(?, ?) }");
			c.setInt(1, id_crl);
			c.setInt(2, id_crl_issuer);
			// This sets this class's logger to DEBUG, so the debug lines below are written
			// whatever the configured level.
			logger.setLevel(Level.DEBUG);
			
			logger.debug(
					"{ CALL getCAInfos("+id_crl+","+id_crl_issuer+") }");

			r = c.executeQuery();
			logger.debug("getCAInfos exec end");

			// Each row replaces the previous object, so with several rows only the last one is
			// returned.
			while(r.next())
			{
				rParams = new CAPolicyInfo();
				rParams.setIdca(r.getInt(1));
				rParams.setStatus(r.getString(2));
				rParams.setValidity(r.getInt(3));
				rParams.setPollinterval(r.getInt(4));
				rParams.setValext(r.getInt(5));
				rParams.setDn(r.getString(6));
				// The first six fields are read by position and the rest by column name, so both
				// the column order and these labels must match the procedure's result.
				rParams.setOidPC(r.getString("OIDPC"));
				rParams.setCategorie(r.getString("PCATEGORY"));
				rParams.setType(r.getString("PTYPE"));
				rParams.setService(r.getString("SERVICE"));
				rParams.setNiveau(r.getInt("NIVEAU"));
				logger.debug("capolicyinfo :"+rParams.trace());
			}
			
		}
		catch (java.sql.SQLException e)
		{
			logger.error(
					"getCAPolicyInfo",e);
		}
		finally
		{
			DBSource.close(r);
			DBSource.close(c);
			DBSource.close(con);
		}
		return rParams;
	}
	
	/**
	 * Counts requests still pending for the CRL (status A, no processdate) and reports whether
	 * there is at least one. An SQL error gives false.
	 */
	public static boolean isRequestExist(int id_crl)
	{
		boolean result = false;
		int i = 0;
		ResultSet r = null;
		PreparedStatement s = null;
		Connection con = null;

		try
		{
			con = DBSource.getFrontOfficeConnection();
			s = con.prepareStatement("select count(*) nb from requestcrl " +
					"where status='A' and processdate is null and idcrl= ?");
			s.setInt(1, id_crl);
			r = s.executeQuery();
			while(r.next())
			{
				i = r.getInt("nb");
			}
			if(i>0)
			result = true;		
        }
        catch (java.sql.SQLException e)
        {
			logger.error("sql",e);
         }
        finally
		{
			DBSource.close(r);
			DBSource.close(s);
			DBSource.close(con);
		}
		return result;
	}


	public static void main(String[] args)
	{
		try
		{
			CAPolicyInfo rParams =getCAPolicyInfo(1, 2);
			rParams.trace();
		}
		catch (Exception e)
		{
			logger.error("main",e);
		}
	}

	/**
	 * Update de la date de prochaine collecte: nextpoll
	 *
	 * @param rParams : Les paramètres de la CA
	 *
	 */
	public static void updateTimeParameters(CAPolicyInfo rParams,int idcrl)
	{
		// Without CA parameters no next poll can be computed, so the row is left as is.
		if(rParams == null)return;
		long next = 0;
		java.util.Date now = new java.util.Date();

		// A nonzero poll interval, in minutes, takes precedence. Only when it is zero is valext
		// used, as hours, so valext 24 sets nextpoll one day ahead.
		if(rParams.getPollinterval() != 0)
		{
			next = now.getTime() + DBCRLParser.getInMillisecondeFromMinute(rParams.getPollinterval());
		}
		else
		{
			next = now.getTime() + DBCRLParser.getInMilliseconde(rParams.getValext());
		}
		
		PreparedStatement s = null;
		java.sql.Timestamp time = null;
		String sql = "update crl set nextpoll=? where idcrl=?";
		Connection con = null;

		try
		{
			con = DBSource.getFrontOfficeConnection();
			s = con.prepareStatement(sql);
			time = new java.sql.Timestamp(next);
			s.setTimestamp(1, time);
			s.setInt(2, idcrl);
			s.execute();
		}
		catch (java.sql.SQLException e)
		{
			logger.error("updateTimeParameters",e);
		}
		finally
		{
			DBSource.close(s);
			DBSource.close(con);
		}
	}

	/**
	 * Extraction en base de données des paramètres des CRL
	 */

	public static Vector getCRLs()
	{
		String sql =
			"select idcrlissuer,idcrl,url,version,subject,type,thisupdate,nextupdate,nextpoll from crl";
		ResultSet r = null;
		Connection con = null;
		Statement s = null;
		Vector vector = new Vector();
		try
		{
			con = DBSource.getFrontOfficeConnection();
			s = con.createStatement();
			r = s.executeQuery(sql);
			while(r.next())
			{
				CRLParams crlParams = new CRLParams();
				crlParams.setId_crl_issuer(r.getInt("idcrlissuer"));
				crlParams.setId_crl(r.getInt("idcrl"));
				crlParams.setUrl(r.getString("url"));
				crlParams.setVersion(r.getString("version"));
				crlParams.setSubject(r.getString("subject"));
				crlParams.setType(r.getString("type"));
				crlParams.setThis_update(r.getTimestamp("thisupdate"));
				crlParams.setNext_update(r.getTimestamp("nextupdate"));
				crlParams.setNext_poll(r.getTimestamp("nextpoll"));
				vector.add(crlParams);
			}
		}
		catch (java.sql.SQLException e)
		{
			logger.error("getCRLs",e);
		}
		finally
		{
			DBSource.close(r);
			DBSource.close(s);
			DBSource.close(con);
		}
		return vector;
	}

	/**
	 * Extraction en base de données des paramètres des CRL à collecter
	 *
	 * @return Le Vector contenant les paramètres des CRL
	 *
	 */
	public Vector loadCRLsParams(Connection con)
	{
		// The first branch takes CRLs with a pending request, tags them E, and uses the request
		// date as nextpoll. The second takes CRLs that have a nextpoll and no pending request,
		// tagged N. The NOT IN subquery keeps a CRL from appearing in both branches, though
		// several pending requests for one CRL give several E rows.
		String sql =
			"select crl.idcrl, idcrlissuer, ca.data, ca.certnum ,url, version, subject, type, thisupdate,nextupdate, requestcrl.requestdate nextpoll, 'E' reqtype "+
			"from requestcrl, crl, ca where requestcrl.idcrl = crl.idcrl and processdate is null and requestcrl.status='A' and idcrlissuer=idca union all "+
			"select idcrl, idcrlissuer,ca.data, ca.certnum, url, version, subject, type,thisupdate,  nextupdate, nextpoll, 'N' reqtype  "+
			"from crl,ca  where nextpoll is not null  and idcrl not in (select idcrl from requestcrl where processdate is null and status='A') and idcrlissuer=idca";
		PreparedStatement s = null;
		ResultSet r = null;
		Vector vector = new Vector();
		try
		{
			s = con.prepareStatement(sql);
			r = s.executeQuery();
			while(r.next())
			{
				CRLParams crlParams = new CRLParams();
				crlParams.setId_crl_issuer(r.getInt("idcrlissuer"));
				crlParams.setCertData(r.getBytes("data"));
				crlParams.setCertnum(r.getString("certnum"));
				crlParams.setId_crl(r.getInt("idcrl"));
				crlParams.setUrl(r.getString("url"));
				crlParams.setVersion(r.getString("version"));
				crlParams.setSubject(r.getString("subject"));
				crlParams.setType(r.getString("type"));
				crlParams.setThis_update(r.getTimestamp("thisupdate"));
				crlParams.setNext_update(r.getTimestamp("nextupdate"));
				crlParams.setNext_poll(r.getTimestamp("nextpoll"));
				crlParams.setRequest_type(r.getString("reqtype"));
				vector.add(crlParams);
			}
		}
		catch (java.sql.SQLException e)
		{
			logger.error("loadCRLsParams",e);
		}
		finally
		{
			// The connection belongs to the caller and is deliberately not closed here.
			DBSource.close(r);
			DBSource.close(s);
		}
		return vector;
	}

	
	/**
	 * Stamps every pending request of the CRL with the given status and the database's current
	 * date. Because of the processdate filter, the same requests are never updated twice.
	 */
	public static void updateStateEx(int idcrl,String status)
	{
		String sql = "update requestcrl set status=?, processdate = SYSDATE where idcrl=? and processdate is null";
		PreparedStatement s = null;
		Connection con = null;
		try
		{
			con = DBSource.getFrontOfficeConnection();
			s = con.prepareStatement(sql);
			s.setString(1, status);
			s.setInt(2, idcrl);
			s.execute();
		}
		catch (java.sql.SQLException e)
		{
			logger.error("updateStateEx",e);		
		}
		finally
		{
			DBSource.close(s);
			DBSource.close(con);
		}
	}
	

	/**
	 * Despite the parameter name, the value is matched against ca.idca; verify passes the CA id.
	 * The status is forced to E.
	 */
	public static void switchCAError(int id_crl_issuer)
	{
		String sql = "update ca set status=? where idca=?";
		PreparedStatement s = null;
		Connection con = null;
		try
		{
			con = DBSource.getFrontOfficeConnection();
			s = con.prepareStatement(sql);
			s.setString(1, "E");
			s.setInt(2, id_crl_issuer);
			s.execute();
		}
		catch (java.sql.SQLException e)
		{
			logger.error("switchCAError",e);
		}
		finally
		{
			DBSource.close(s);
			 DBSource.close(con);
		}
	}
}
