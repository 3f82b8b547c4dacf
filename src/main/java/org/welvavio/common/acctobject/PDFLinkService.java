/*
 * Manages PDFLink objects kept in an account's set of PDFs; they take part in sync, are marked
 * partial and get 4-character codes upstream.
 */
package org.welvavio.common.acctobject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvavio.common.model.PDFLink;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

/**
 * Service layer logic for PDFLinks
 */
@Component
public class PDFLinkService extends AccountObjectService<PDFLink> {
	
	public PDFLinkService() {
		super(PDFLink.class);
	}
	
	public PDFLinkService(ComponentMap components) {
		super(PDFLink.class, components);
	}

	@Override
	public boolean isPartial() {
		return true;
	}
	
	@Override
	public int getCodeSize() {
		return 4;
	}
	
	@Override
	public Set<PDFLink> getCollection(UserAccount account) {
		if (account.getPdfs() == null) {
			account.setPdfs(new HashSet<PDFLink>());
		}
		return account.getPdfs();
	}
	
	/**
	 * A collection that is not a Set is silently ignored.
	 */
	public void setCollection(UserAccount account, Collection<PDFLink> pdfs) {
		if (pdfs instanceof Set) {
			account.setPdfs((Set<PDFLink>) pdfs);
		}
	}

}
