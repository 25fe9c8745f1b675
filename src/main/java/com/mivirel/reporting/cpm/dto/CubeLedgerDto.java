/*
 * Pairs a cube id and name with a user name and a ledger set, and treats two instances as equal
 * when the cube ids match and both sets hold the same ledger ids. The hash uses the cube id alone,
 * so equal objects hash alike.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

public class CubeLedgerDto implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Long cubeId;
	
	private String cubeName;
	
	private String userName;
	
	private Set<LedgerDto> ledgers;

	public Long getCubeId() {
		return cubeId;
	}

	public void setCubeId(Long cubeId) {
		this.cubeId = cubeId;
	}

	public String getCubeName() {
		return cubeName;
	}

	public void setCubeName(String cubeName) {
		this.cubeName = cubeName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Set<LedgerDto> getLedgers() {
		return ledgers;
	}

	public void setLedgers(Set<LedgerDto> ledgers) {
		this.ledgers = ledgers;
	}
	
	@Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CubeLedgerDto) {
        	final CubeLedgerDto other = (CubeLedgerDto) obj;
            boolean areSame = false;
            if (Objects.equals(this.cubeId, other.cubeId)) {
            	Set<LedgerDto> tLedgers = this.getLedgers();
            	Set<LedgerDto> sLedgers = other.getLedgers();
            	// Every ledger id here must appear in the other set. For an empty set the loop
            	// never runs and areSame stays false, so equals returns false even when both sets
            	// are empty.
            	for(LedgerDto tLedDto : tLedgers) {
            		areSame = false;
            		for(LedgerDto sLedDto : sLedgers) {
            			if(tLedDto.getLedgerId() == sLedDto.getLedgerId()) {
            				areSame = true;
                			break;
                		}
            		}
            		if(!areSame) {
            			break;
            		}
            	}
            	// The same search runs the other way, so {1,2} against {1,2,3} fails here on
            	// ledger 3.
            	if(areSame) {
            		for(LedgerDto sLedDto : sLedgers) {
            			areSame = false;
            			for(LedgerDto tLedDto : tLedgers) {
            				if(tLedDto.getLedgerId() == sLedDto.getLedgerId()) {
            					areSame = true;
            					break;
            				}
            			}
            			if(!areSame) {
            				break;
            			}
            		}
            	}
            }
            return areSame;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 31;
        // For cubeId 5 this gives 31*5 = 155; a null id gives 0.
        result = 31 * (this.cubeId != null ? this.cubeId.hashCode() : 0);
        return result;
    }
}
