package tamir.simpleaddons.core.economy;

import java.util.List;

/**
 * The economy's 0-100 health with its label and reasons. {@code targetChangePercent} is null
 * while balancing is off or the data is too thin for a recommendation.
 */
public record HealthScore(int score, String label, List<String> reasons,
                          Double targetChangePercent, String recommendation) {
}
