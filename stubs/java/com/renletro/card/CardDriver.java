// Stand-in for the Landi POS SDK's card driver base type (named com.renletro.card.CardDriver here).
package com.renletro.card;

public abstract class CardDriver {
}
