package unnamed;

// One id in the party, team and formation lists.
public class EffectInfo
{

    int id;
}
