/*
 * Keeps listeners that map an event type to a native callback id, and forwards each dispatched
 * event to native code through GTApp.JniCallBack. Adds and removes requested while a dispatch is
 * running are queued and applied after the outermost dispatch returns, so the live list is not
 * changed during iteration. m_nDispatching counts the nesting depth.
 */
package com.fendezo.app;

import java.util.ArrayList;

public class GTEveListener
{
	private ArrayList<CListener>  m_szListeners;
	private ArrayList<CListener>  m_szWaitAdd;
	private ArrayList<Long>  m_szWaitRmv;
	/**
	 * Session ids start at 1 and rise by one per addEventListener, so they are unique within an
	 * instance.
	 */
	private Long m_nSessionSeed;
	private int m_nDispatching;
	
	class CListener
	{
	    public Long sessionid;
	    public Long callbackid;
	    public String etype;
	}

	public GTEveListener()
	{
		m_nSessionSeed = 0L;
		m_nDispatching = 0;
		m_szListeners = new ArrayList<CListener>();
		m_szWaitAdd   = new ArrayList<CListener>();
		m_szWaitRmv   = new ArrayList<Long>();
	}

	public Long addEventListener(String etype,Long callbackid)
	{
	    CListener l = new CListener();
	    l.sessionid = ++m_nSessionSeed;
	    l.callbackid = callbackid;
	    l.etype = etype;
	    
	    if(m_nDispatching > 0)
	    	m_szWaitAdd.add(l);
	    else
	    	m_szListeners.add(l);
	   
	    return l.sessionid;
	}
	
	/**
	 * Searches both the pending-add queue and the live list, removing at most one match from each;
	 * an unknown id changes nothing.
	 */
	private void _removeEventListener(Long sessionid)
	{
	    for ( int i = 0; i < m_szWaitAdd.size(); ++ i )
	    {
	    	CListener l = m_szWaitAdd.get(i);
	        if ( l.sessionid.equals(sessionid) )
	        {
	        	m_szWaitAdd.remove(i);
	            break;
	        }
	    }

	    for ( int i = 0; i < m_szListeners.size(); ++ i )
	    {
	    	CListener l = m_szListeners.get(i);
	        if ( l.sessionid.equals(sessionid) )
	        {
	        	m_szListeners.remove(i);
	            break;
	        }
	    }
	}
	
	public void removeEventListener(Long sessionid)
	{
	    if ( m_nDispatching > 0 )
	        m_szWaitRmv.add(sessionid);
	    else
	        _removeEventListener(sessionid);
	}
	
	public void dispatchEvent(String evename,Object eventData)
	{
	    m_nDispatching ++;

	    // Listeners match on the exact type string, and each matching callback receives the same
	    // eventData object in registration order.
	    for ( int i = 0; i < m_szListeners.size(); ++ i )
	    {
	    	CListener l = m_szListeners.get(i);
	        if(l.etype.equals(evename))
	        {
	        	GTApp.JniCallBack(l.callbackid, eventData);
	        }
	    }
	    // Removals are applied before additions, so a queued remove also drops a listener queued
	    // in the same dispatch. Only the outermost dispatch runs this step.
	    m_nDispatching --;

	    if ( m_nDispatching == 0 && ! m_szWaitRmv.isEmpty() )
	    {
	    	for ( int i = 0; i < m_szWaitRmv.size(); ++ i )
		    {
	    		_removeEventListener(m_szWaitRmv.get(i));
		    }
	    	m_szWaitRmv.clear();
	    } 

	    if ( m_nDispatching == 0 && ! m_szWaitAdd.isEmpty() )
	    {
	    	for ( int i = 0; i < m_szWaitAdd.size(); ++ i )
		    {
	    		m_szListeners.add(m_szWaitAdd.get(i));
		    }
	    	m_szWaitAdd.clear();
	    }
	}


}
