/*
 * Converts service-registry definitions into discovery members, singly or as a collection, with
 * both transform overloads going through toMember. The session id becomes the member UUID, the
 * address is also resolved to an InetAddress, the host name comes from the "process" meta entry,
 * and every member is marked active and not in client mode.
 */
package com.lanritec.platform.servicediscovery.internal.transformer;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.MemberDefinition;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

public class ServiceDefinitionToMember implements MemberTransformer<ServiceDefinition, Member>
	{
	/** Version identifier for this source module. */
	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	
	private static final LogHelper oLog = new LogHelper(ServiceDefinitionToMember.class);

	@Override
	public Collection<Member> transform(Collection<ServiceDefinition> services)
		{
		// Collecting to a set drops members that compare equal and keeps no input order.
		return services.stream()
			.map(this::toMember)
			.collect(Collectors.toSet());
		}

	@Override
	public Member transform(ServiceDefinition service)
		{
		return	toMember(service);
		}

	private Member toMember(ServiceDefinition serviceDefinition)
		{
		// An absent port is written as 0, and an absent version as null via getServiceVersion.
		MemberDefinition.Builder memberBuilder = MemberDefinition.builder(getUUID(serviceDefinition))
			.inetAddress(getInetAddress(serviceDefinition))
			.nodeId(serviceDefinition.getNodeId())
			.address(serviceDefinition.getAddress())
			.isActiveMember(true)
			.port(serviceDefinition.getPort().isPresent() ? serviceDefinition.getPort().get() : 0)
			.hostname(getNodeName(serviceDefinition))
			.serviceVersion(getServiceVersion(serviceDefinition))
			.isClientMode(false);

		for (String tag : serviceDefinition.getTags())
			{
			memberBuilder.tag(tag);
			}

		return memberBuilder.build();
		}

	private UUID getUUID(ServiceDefinition serviceDefinition)
		{
		// A session id not in UUID form makes UUID.fromString throw IllegalArgumentException,
		// which aborts the whole transform, including the collection form.
		return	UUID.fromString(serviceDefinition.getSessionId());
		}

	private InetAddress getInetAddress(ServiceDefinition serviceDefinition)
		{
		InetAddress inetAddr = null;
		// If the address cannot be resolved, the failure is only logged at debug level and null is
		// returned, so the member is still built with a null InetAddress.
		try
			{
			inetAddr = InetAddress.getByName(serviceDefinition.getAddress());
			}
		catch (UnknownHostException e)
			{
			oLog.debug("Unable to resolve host address", e);
			}
		return inetAddr;
		}

	private String getMetaInformation(ServiceDefinition serviceDefinition, String metaKey)
		{
		// The cast makes a non-String meta value throw ClassCastException.
		return (String) serviceDefinition.getMeta().get(metaKey);
		}

	private String getNodeName(ServiceDefinition serviceDefinition)
		{
		// Falls back to "localhost" when the process entry is blank; an entry such as
		// "4711@node-a" gives "node-a", and one without '@' is used whole.
		String nodeName = "localhost";
		final String process = getMetaInformation(serviceDefinition, "process");

		if (hasNodeName(process))
			{
			if (containsProcessId(process))
				{
				nodeName = getNodeName(process);
				}
			else
				{
				nodeName = process;
				}
			}
		return nodeName;
		}

	private String getServiceVersion(ServiceDefinition serviceDefinition)
		{
		return	(serviceDefinition.getVersion().isPresent())
			? serviceDefinition.getVersion().get()
			: null;
		}

	private boolean hasNodeName(String process)
		{
		return !StringUtils.isBlank(process);
		}

	private boolean containsProcessId(String process)
		{
		return process.indexOf('@') > -1;
		}

	private String getNodeName(String process)
		{
		// Only the first '@' splits: "1@a@b" gives "a@b", and a trailing '@' gives an empty name.
		final int i = process.indexOf('@');
		return	process.substring(i + 1);
		}

	}
